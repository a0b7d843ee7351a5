package ru.draralor.automap.driver.models;

/**
 * A kind of event known to the server.
 */
public class EventType extends Model {
}
