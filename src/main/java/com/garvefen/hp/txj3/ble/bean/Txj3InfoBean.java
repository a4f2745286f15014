package com.garvefen.hp.txj3.ble.bean;

/**
 * A notification of a TXJ3 device: type is the message type byte; power, data or obj hold its
 * value, depending on the type.
 */
public class Txj3InfoBean {
    private byte type;
    //电量
    private int power;
    private int data;
    private String obj;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getPower() {
        return power;
    }

    public void setPower(byte power) {
        this.power = power;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public String getObj() {
        return obj;
    }

    public void setObj(String obj) {
        this.obj = obj;
    }

    @Override
    public String toString() {
        return "Txj3InfoBean{" +
                "type=" + type +
                ", power=" + power +
                ", data=" + data +
                ", obj='" + obj + '\'' +
                '}';
    }
}
