/*
 * Holds the signed-in user's profile fields and session token, each with a plain getter and
 * setter.
 */
package com.talvidor.qhweishi.entity;

/**
 * The signed-in user; the token goes with every request as its Authorization header.
 */
public class User {
    private String username;
    private String nickName;
    /**
     * Profile fields are stored exactly as given; for example, nothing here checks the format of
     * phone or email.
     */
    private String phone;
    private String email;
    private String deptName;
    /**
     * The token is null until setToken runs, so a request built before then has no token to send.
     */
    private String token;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
