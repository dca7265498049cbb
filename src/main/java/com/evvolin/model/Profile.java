package com.evvolin.model;

/**
 * Debt row of a project/debt detail: nickname = debt_id, avatar = create time, signature =
 * expected income, phone = amount, birthday = real name, gender = remaining days, region =
 * remaining amount.
 */
public class Profile {
    private String nickname;
    private String avatar;
    private String signature;
    private String phone;
    private String birthday;
    private String gender;
    private String region;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
