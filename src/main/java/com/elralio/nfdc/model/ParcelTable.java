package com.elralio.nfdc.model;

import org.litepal.crud.LitePalSupport;

import java.util.Date;

// 宗地表：每个宗地一条记录，字段名即列名
public class ParcelTable extends LitePalSupport {

    private String ParcelNumber;    // 宗地号
    private String Name;            // 姓名
    private String IDNumber;        // 身份证
    private String Address;         // 座落位置
    private String ContactInfo;     // 联系方式
    private String yNumber;         // 预编号
    private String FieldEast;       // 东至
    private String FieldSouth;      // 南至
    private String FieldWest;       // 西至
    private String FieldNorth;      // 北至
    private Date UpdateTime;        // 更新时间

    public String getParcelNumber() { return ParcelNumber; }
    public void setParcelNumber(String parcelNumber) { ParcelNumber = parcelNumber; }

    public String getName() { return Name; }
    public void setName(String name) { Name = name; }

    public String getIDNumber() { return IDNumber; }
    public void setIDNumber(String IDNumber) { this.IDNumber = IDNumber; }

    public String getAddress() { return Address; }
    public void setAddress(String address) { Address = address; }

    public String getContactInfo() { return ContactInfo; }
    public void setContactInfo(String contactInfo) { ContactInfo = contactInfo; }

    public String getyNumber() { return yNumber; }
    public void setyNumber(String yNumber) { this.yNumber = yNumber; }

    public String getFieldEast() { return FieldEast; }
    public void setFieldEast(String fieldEast) { FieldEast = fieldEast; }

    public String getFieldSouth() { return FieldSouth; }
    public void setFieldSouth(String fieldSouth) { FieldSouth = fieldSouth; }

    public String getFieldWest() { return FieldWest; }
    public void setFieldWest(String fieldWest) { FieldWest = fieldWest; }

    public String getFieldNorth() { return FieldNorth; }
    public void setFieldNorth(String fieldNorth) { FieldNorth = fieldNorth; }

    public void setUpdateTime(Date updateTime) { UpdateTime = updateTime; }
}
