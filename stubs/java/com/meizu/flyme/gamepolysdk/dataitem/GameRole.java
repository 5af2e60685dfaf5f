/*
 * Stand-in for the poly SDK core (a sign-in and billing aggregator): the game role it reports.
 */
package com.meizu.flyme.gamepolysdk.dataitem;

public class GameRole {
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String roleClass;
    private String roleParty;
    private String zoneName;
    private int zoneId;

    public String getRoleId() {
        return roleId;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleClass(String roleClass) {
        this.roleClass = roleClass;
    }

    public void setRoleParty(String roleParty) {
        this.roleParty = roleParty;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public String toString() {
        return "roleId=" + roleId + " roleName=" + roleName + " roleLevel=" + roleLevel + " roleClass=" + roleClass
                + " roleParty=" + roleParty + " zoneName=" + zoneName + " zoneId=" + zoneId;
    }
}
