package com.elralio.nfdc.bean;

// 提交到支付服务器的订单（由 Gson 序列化）
public class RetModel {
    private String promoCode;
    private String amount;
    private String orderid;
    private String wxtotalfee;
    private String app_id_md5;
    private String device_id;
    private String authorizedDes;

    public RetModel(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public void setWxtotalfee(String wxtotalfee) {
        this.wxtotalfee = wxtotalfee;
    }

    public void setApp_id_md5(String app_id_md5) {
        this.app_id_md5 = app_id_md5;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setAuthorizedDes(String authorizedDes) {
        this.authorizedDes = authorizedDes;
    }
}
