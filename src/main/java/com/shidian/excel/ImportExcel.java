package com.shidian.excel;

/**
 * Excel 中的一行宗地信息，列顺序与导出一致：
 * 宗地号, 姓名, 身份证, 座落位置, 联系方式, 预编号, 东至, 南至, 西至, 北至
 */
public class ImportExcel {

    private String ParcelNumber;
    private String Name;
    private String IDNumber;
    private String Address;
    private String ContactInfo;
    private String yNumber;
    private String FieldEast;
    private String FieldSouth;
    private String FieldWest;
    private String FieldNorth;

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
}
