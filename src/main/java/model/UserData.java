/*
 * Holds one user's sign-in, challenge and profile values as nine independent mutable fields with
 * plain getters and setters. Nothing is validated, derived or cross-checked, and every field stays
 * null until its setter is called.
 */
package model;

import java.util.Date;

/**
 * The user that the sign-up and recovery screens fill in and send, shared through UserViewModel.
 */
public class UserData {
    private String email;
    private String password;
    private String confirmationCode;
    private String session;
    private String userId;
    private String firstName;
    private String lastName;
    private String phone;
    /**
     * Held as a java.util.Date, so it carries an instant rather than a formatted day.
     */
    private Date birthday;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the stored Date instance itself, so a caller that mutates the result changes this
     * object's birthday too.
     */
    public Date getBirthday() {
        return birthday;
    }

    /**
     * Keeps the caller's Date by reference, with no copy; later changes the caller makes to that
     * Date show up here.
     */
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }
}
