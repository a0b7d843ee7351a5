package ru.draralor.automap.driver.models;

/**
 * The user who gave a task. It goes into Task's parcel as a Serializable (from Model).
 */
public class Assigner extends Model {
}
