/*
 * Plain data holder mapped by the Firebase Realtime Database: getValue(User.class) fills it
 * through the empty constructor and the setters, and setValue writes every property that has a
 * getter. The two-argument constructor builds the short usersNames entry, and the full constructor
 * builds the users record. id and deepLink have no setters, so plain Java code can set them only
 * through a constructor.
 */
package com.ixvifen.ashraf.Models;

/**
 * Firebase maps nodes under "users" and "usersNames" onto this class through the no-argument
 * constructor and the getter and setter pairs. The lists find a user by the "id" child.
 */
public class User {
    private String id;
    private String name;
    private String userName;
    private String phoneNumber;
    private String email;
    private String password;
    private String gender;
    private String profilePic;
    private String deepLink;

    /**
     * Firebase needs this to create the object before filling it; without it getValue(User.class)
     * fails.
     */
    public User() {

    }

    /**
     * The entry under usersNames/<userName>, which holds the owner's uid.
     */
    public User(String id, String userName) {
        // All other fields stay null, and Firebase leaves null properties out when writing, so the
        // stored entry holds only id and userName.
        this.id = id;
        this.userName = userName;
    }

    public User(String id, String name, String userName, String phoneNumber, String email, String password, String gender, String profilePic, String deepLink) {
        this.id = id;
        this.name = name;
        this.userName = userName;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.password = password;
        this.gender = gender;
        this.profilePic = profilePic;
        this.deepLink = deepLink;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Because this getter exists, a non-null password is written with the record. The test
     * accounts pass null, and AccountTest checks that nothing is stored under password.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getDeepLink() {
        return deepLink;
    }
}
