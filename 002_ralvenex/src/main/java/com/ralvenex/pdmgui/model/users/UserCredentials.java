/*
 * Holds one user's identity: a user type, an optional username, a password, a session id, and
 * nonce, realm, qop, nc, cnonce, uri and response strings for the login exchange. Getters are
 * synchronized on the instance, while setters and the two copy methods are not. refresh and clear
 * do nothing, since the object loads nothing from the server.
 */
package com.ralvenex.pdmgui.model.users;

import com.ralvenex.pdmgui.model.ModelObject;

public class UserCredentials extends ModelObject {

    /**
     * One shared instance with the constructor defaults; it has setters, so a change made through
     * it is seen by every user of this field.
     */
    public static UserCredentials EMPTY_USER_CREDENTIALS = new UserCredentials();
    private UserType userType;
    /**
     * Left null by the constructor; getUsername then falls back to the name given by the user
     * type.
     */
    private String username;
    private String password;
    private String realm;
    private String nonce;
    private String uri;
    private String response;
    private String qop;
    private String nc;
    private String cnonce;
    private String session;

    /**
     * Every String field except username starts as "", so those getters return "" rather than null
     * until something else is set.
     */
    public UserCredentials() {
        this.userType = UserType.NONE;
        this.password = "";
        this.realm = "";
        this.nonce = "";
        this.uri = "";
        this.response = "";
        this.qop = "";
        this.nc = "";
        this.cnonce = "";
        this.session = "";
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized String getUsername() {
        // Example: a new instance returns UserType.NONE's user name; after setUsername("x") it
        // returns "x", and setUsername(null) brings back the fallback.
        if(username == null) return userType.getUserName();
        return username;
    }

    public synchronized UserType getUserType() {
        return userType;
    }

    public synchronized String getRealm() {
        return realm;
    }

    public synchronized String getNonce() {
        return nonce;
    }

    public synchronized String getUri() {
        return uri;
    }

    public synchronized String getResponse() {
        return response;
    }

    public synchronized String getQop() {
        return qop;
    }

    public synchronized String getNc() {
        return nc;
    }

    public synchronized String getCnonce() {
        return cnonce;
    }

    public synchronized String getSessionId() {
        return session;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setQop(String qop) {
        this.qop = qop;
    }

    public void setNc(String nc) {
        this.nc = nc;
    }

    public void setCnonce(String cnonce) {
        this.cnonce = cnonce;
    }

    public void setSessionId(String session) {
        this.session = session;
    }

    /**
     * Only the type and password change, so a username set earlier still overrides the type's
     * name.
     */
    public void setUserCredentials(UserType userType, String password) {
        this.userType = userType;
        this.password = password;
    }

    /**
     * Copies every field, including a null username, so the fallback in getUsername carries over;
     * the source's fields are read directly without taking its lock.
     */
    public void setUserCredentials(UserCredentials credentials) {
        this.userType = credentials.userType;
        this.username = credentials.username;
        this.password =  credentials.password;
        this.realm = credentials.realm;
        this.nonce = credentials.nonce;
        this.uri = credentials.uri;
        this.response = credentials.response;
        this.qop = credentials.qop;
        this.nc = credentials.nc;
        this.cnonce = credentials.cnonce;
        this.session = credentials.session;
    }

    @Override
    public void refresh() {
        //Do nothing
    }

    @Override
    public void clear() {
        //Do nothing
    }
}
