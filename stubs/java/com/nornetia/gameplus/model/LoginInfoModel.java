/*
 * Stand-in for the GamePlus SDK (sign-in and billing): the signed-in user.
 */
package com.nornetia.gameplus.model;

public class LoginInfoModel {
    private String userid;
    private String ticket;
    private String phone;
    private String activation;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getActivation() {
        return activation;
    }

    public void setActivation(String activation) {
        this.activation = activation;
    }
}
