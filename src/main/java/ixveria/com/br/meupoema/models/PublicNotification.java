/*
 * Holds one notice from an admin account: the sender's picture and name, a title, a body and a
 * date, all as plain strings. It implements Serializable and offers two text renderings of the
 * same five fields, for debugging or passing along.
 */
package ixveria.com.br.meupoema.models;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding or removing a
 * field changes it and makes older serialized copies fail to load.
 */
public class PublicNotification implements Serializable {
    private String admProfileImg;
    private String admName;
    private String title;
    private String body;
    /**
     * Stored as given; no parsing or format check happens in this class.
     */
    private String date;

    public PublicNotification(String admProfileImg, String admName, String title, String body, String date) {
        this.admProfileImg = admProfileImg;
        this.admName = admName;
        this.title = title;
        this.body = body;
        this.date = date;
    }

    public String getAdmName() {
        return admName;
    }

    public String getAdmProfileImg() {
        return admProfileImg;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public void setAdmName(String admName) {
        this.admName = admName;
    }

    public void setAdmProfileImg(String admProfileImg) {
        this.admProfileImg = admProfileImg;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Same field list and key='value' format as toString, without the class-name prefix, e.g.
     * {admProfileImg='a.png', admName='x', title='t', body='b', date='d'}.
     */
    public String toJsonString() {
        return "{" +
                "admProfileImg='" + admProfileImg + '\'' +
                ", admName='" + admName + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", date='" + date + '\'' +
                '}';
    }

    @Override
    public String toString() {
        return "PublicNotificationData{" +
                "admProfileImg='" + admProfileImg + '\'' +
                ", admName='" + admName + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", date='" + date + '\'' +
                '}';
    }
}
