package com.obritia.data.items;

import java.util.Objects;

/**
 * Profile stored in Firestore at cr_users/uid. The document's keys are the field names.
 */
public class User {

    private String first_name;

    private String last_name;

    private String email;

    private String mobile;

    /**
     * The bank's name, a key of Constants.subsidiaries. Written by setBank_name, read by getBank.
     */
    private String bank;

    /**
     * The bank's country code, Constants.subsidiaries' value for bank.
     */
    private String country;

    /**
     * Needed to map a Firestore document back to a User. Every field stays null until set.
     */
    public User() {
    }

    public User(String first_name, String last_name, String email, String mobile, String bank, String country) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.mobile = mobile;
        this.bank = bank;
        this.country = country;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getBank() {
        return bank;
    }

    public void setBank_name(String bank) {
        this.bank = bank;
    }

    /**
     * Compares what the profile form holds: names, email, mobile and bank. country is left out,
     * since it follows from bank.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User user = (User) o;
        return Objects.equals(first_name, user.first_name)
                && Objects.equals(last_name, user.last_name)
                && Objects.equals(email, user.email)
                && Objects.equals(mobile, user.mobile)
                && Objects.equals(bank, user.bank);
    }
}
