/*
 * Holds id, ticket id, token, user name, competence and password values on top of the DefaultData
 * fields.
 */
package com.cymevia.securecomm.api.account.data;

import com.google.gson.annotations.SerializedName;

public class LoginData extends DefaultData {
    /**
     * Gson reads id, ticket_id and user_name from those JSON keys; token, competence and password
     * are matched by field name.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("ticket_id")
    private String ticketId;

    private String token;

    @SerializedName("user_name")
    private String userName;

    private int competence;

    private int password;

    public String getTicketId() {
        return ticketId;
    }

    public int getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    public int getCompetence() {
        return competence;
    }

    public long getId() {
        return id;
    }

    /**
     * Only competence and token have setters; the other fields have getters only.
     */
    public void setCompetence(int competence) {
        this.competence = competence;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
