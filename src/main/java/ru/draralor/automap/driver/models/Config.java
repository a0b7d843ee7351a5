/*
 * Holds client settings: a port stored as text and a nested Monitor group with a cars update
 * interval, an active-cars filter, an inactive-in-zone switch, a stay-active value and three popup
 * display flags. Every value is a boxed type, so any setting that was never set stays null instead
 * of zero or false.
 */
package ru.draralor.automap.driver.models;

public class Config {

    private String port;
    private Monitor monitor;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Non-static inner class, so each Monitor instance is bound to an enclosing Config and cannot
     * be created with new on its own.
     */
    private class Monitor{

        private Integer carsUpdateTime;
        /**
         * These Boolean flags have three states: callers must handle null as well as true and
         * false, because unboxing a null throws NullPointerException.
         */
        private Boolean onlyActiveCars;
        private Boolean setInactiveInZone;
        private Integer stayActive;
        private Boolean showGroupInPopup;
        private Boolean showMarkInPopup;
        private Boolean showOrgInPopup;

        public Boolean getShowGroupInPopup() {
            return showGroupInPopup;
        }

        public void setShowGroupInPopup(Boolean showGroupInPopup) {
            this.showGroupInPopup = showGroupInPopup;
        }

        public Integer getCarsUpdateTime() {
            return carsUpdateTime;
        }

        public void setCarsUpdateTime(Integer carsUpdateTime) {
            this.carsUpdateTime = carsUpdateTime;
        }

        public Boolean getOnlyActiveCars() {
            return onlyActiveCars;
        }

        public void setOnlyActiveCars(Boolean onlyActiveCars) {
            this.onlyActiveCars = onlyActiveCars;
        }

        public Integer getStayActive() {
            return stayActive;
        }

        public void setStayActive(Integer stayActive) {
            this.stayActive = stayActive;
        }

        public Boolean getShowMarkInPopup() {
            return showMarkInPopup;
        }

        public void setShowMarkInPopup(Boolean showMarkInPopup) {
            this.showMarkInPopup = showMarkInPopup;
        }

        public Boolean getShowOrgInPopup() {
            return showOrgInPopup;
        }

        public void setShowOrgInPopup(Boolean showOrgInPopup) {
            this.showOrgInPopup = showOrgInPopup;
        }

        public Boolean getSetInactiveInZone() {
            return setInactiveInZone;
        }

        public void setSetInactiveInZone(Boolean setInactiveInZone) {
            this.setInactiveInZone = setInactiveInZone;
        }
    }
}
