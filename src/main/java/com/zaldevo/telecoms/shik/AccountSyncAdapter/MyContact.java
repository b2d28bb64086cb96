/*
 * Plain holder of one contact's name, last name, phone and email; every field is public and
 * mutable.
 */
package com.zaldevo.telecoms.shik.AccountSyncAdapter;

/**
 * A contact to mirror into the account.
 */
public class MyContact {
    public String name;
    public String lastName;
    public String phone;
    public String email;

    public MyContact(String name, String lastName, String phone, String email) {
        this.name = name;
        this.lastName = lastName;
        this.phone = phone;
        this.email = email;
    }
}
