/*
 * Declares one method that gives the string key under which an object is cached.
 */
package ru.draralor.automap.driver.models;

public interface Cacheable {

    String getCacheKey();

}
