/*
 * Describes one recorded change to an entity: who made it, when, which entity by id and name, and
 * lists of field-level and extra changes. The convenience getters scan the field changes for a
 * given name, take its new value, and turn numbers into dates where needed.
 */
package ru.draralor.automap.driver.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Change {

    private Long id;
    private Integer type;
    private Long changedBy;
    private Long changedAt;
    private Long entityId;
    private String entityName;
    private List<FieldChange> changes = new ArrayList<>();
    private List<ExtraChange> extraChanges = new ArrayList<>();

    /**
     * Both lists are stored as passed, not copied, so the empty-list defaults never survive
     * construction. A null changes list makes every name lookup throw NullPointerException.
     */
    public Change(Long id, Integer type, Long changedBy,
                  Long changedAt, List<FieldChange> changes,
                  List<ExtraChange> extraChanges, Long entityId,
                  String entityName) {
        this.id = id;
        this.type = type;
        this.changedBy = changedBy;
        this.changedAt = changedAt;
        this.changes = changes;
        this.extraChanges = extraChanges;
        this.entityId = entityId;
        this.entityName = entityName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getChangedBy() {
        return changedBy;
    }

    public void setChangedBy(Long changedBy) {
        this.changedBy = changedBy;
    }

    public Long getChangedAt() {
        return changedAt;
    }

    public void setChangedAt(Long changedAt) {
        this.changedAt = changedAt;
    }

    public List<FieldChange> getChanges() {
        return changes;
    }

    /**
     * True only when a zoneId entry exists with a non-null new value; an entry whose new value is
     * null reads as absent.
     */
    public boolean isContainsZoneId(){
        return getNewValueByName("zoneId") != null;
    }

    public boolean isContainsRouteId(){
        return getNewValueByName("routeId") != null;
    }

    public Date getTimeFrom(){
        return getTime("from");
    }

    public Date getTimeTill(){
        return getTime("till");
    }

    /**
     * String.valueOf turns a missing entry into the four-letter text "null", not a null reference;
     * getDescription behaves the same way.
     */
    public String getTypeName(){
        return String.valueOf(getNewValueByName("typeName"));
    }

    public String getDescription(){
        return String.valueOf(getNewValueByName("description"));
    }

    /**
     * Expects the new value to be a Double of epoch milliseconds, e.g. 1.5E12 gives the Date for
     * 1500000000000 ms; any other non-null type throws ClassCastException.
     */
    private Date getTime(String fieldName){
        Object time = getNewValueByName(fieldName);
        return time != null? new Date(((Double) time).longValue()) : null;
    }

    /**
     * Linear scan that returns the first entry whose name matches exactly, so with duplicate names
     * the earliest wins; no match or an empty list gives null.
     */
    private Object getNewValueByName(String fieldName){
        for(FieldChange change : changes){
            if(change.getFieldName().equals(fieldName))
                return change.getNewValue();
        }
        return null;
    }

    public void setChanges(List<FieldChange> changes) {
        this.changes = changes;
    }

    public List<ExtraChange> getExtraChanges() {
        return extraChanges;
    }

    public void setExtraChanges(List<ExtraChange> extraChanges) {
        this.extraChanges = extraChanges;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
