/*
 * Data holder for one repayment, which RepaymentsActivity requests as Repayment.class and shows in
 * a list. The SerializedName annotation shows that Gson maps it from JSON, with every field read
 * from the key of the same name except repaymentId. Each date appears as two strings, one plain
 * and one ending in ForHuman, stored as received; no method parses, converts or checks them. The
 * constructor and setters only store values, and no field is derived from another.
 */
package com.galtaren.semplice.repayment;

import com.google.gson.annotations.SerializedName;
import com.galtaren.semplice.building.Apartment;

public class Repayment {
    /**
     * Gson matches the status string against these constant names exactly, so a value must arrive
     * spelled New, Paid or Expired, with this case.
     */
    enum Status {
        New,
        Paid,
        Expired
    }

    /**
     * Gson fills this field from the JSON key buildingID, not repaymentId. Renaming the field
     * leaves parsing unchanged, but changing the annotation does not.
     */
    @SerializedName("buildingID")
    int repaymentId;
    private String number;
    private String name;
    /**
     * Held as a binary double; for example 0.1 + 0.2 gives 0.30000000000000004, so sums of amounts
     * need rounding before display.
     */
    private double amount;
    private String expireDate;
    private String expireDateForHuman;
    private String paymentDate;
    private String paymentDateForHuman;
    private String createdDate;
    private String createdDateForHuman;
    private Status status;
    private Apartment apartment;

    /**
     * Stores each argument in the field of the same name without checks, so null strings, a null
     * status or a null apartment are kept as given.
     */
    public Repayment(int repaymentId, String number, String name, double amount, String expireDate, String expireDateForHuman, String paymentDate, String paymentDateForHuman, String createdDate, String createdDateForHuman, Status status, Apartment apartment) {
        this.repaymentId = repaymentId;
        this.number = number;
        this.name = name;
        this.amount = amount;
        this.expireDate = expireDate;
        this.expireDateForHuman = expireDateForHuman;
        this.paymentDate = paymentDate;
        this.paymentDateForHuman = paymentDateForHuman;
        this.createdDate = createdDate;
        this.createdDateForHuman = createdDateForHuman;
        this.status = status;
        this.apartment = apartment;
    }

    public int getRepaymentId() {
        return repaymentId;
    }

    public void setRepaymentId(int repaymentId) {
        this.repaymentId = repaymentId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getExpireDateForHuman() {
        return expireDateForHuman;
    }

    public void setExpireDateForHuman(String expireDateForHuman) {
        this.expireDateForHuman = expireDateForHuman;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getPaymentDateForHuman() {
        return paymentDateForHuman;
    }

    public void setPaymentDateForHuman(String paymentDateForHuman) {
        this.paymentDateForHuman = paymentDateForHuman;
    }

    /**
     * Status has package access, so code outside this package can call this method but cannot name
     * its return type.
     */
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedDateForHuman() {
        return createdDateForHuman;
    }

    public void setCreatedDateForHuman(String createdDateForHuman) {
        this.createdDateForHuman = createdDateForHuman;
    }

    public Apartment getApartment() {
        return apartment;
    }

    public void setApartment(Apartment apartment) {
        this.apartment = apartment;
    }
}
