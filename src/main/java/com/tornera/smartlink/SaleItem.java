package com.tornera.smartlink;

import java.math.BigDecimal;

/**
 * One line of a sale, order, quotation, return or held bill. Several getters are aliases of the
 * same field, because the screens that use this class name them differently.
 */
public class SaleItem implements java.io.Serializable {
    private int slNo;
    private Integer productId;
    private String productCode;
    private String productName;
    private BigDecimal cost;
    private BigDecimal price;
    private BigDecimal qty;
    private BigDecimal taxRate;
    private String unit;

    public SaleItem(int slNo, Integer productId, String productCode, String productName, BigDecimal cost,
                    BigDecimal price, BigDecimal qty, BigDecimal taxRate, String unit) {
        this.slNo = slNo;
        this.productId = productId;
        this.productCode = productCode;
        this.productName = productName;
        this.cost = cost;
        this.price = price;
        this.qty = qty;
        this.taxRate = taxRate;
        this.unit = unit;
    }

    public Integer getSlNo() { return slNo; }
    public void setSlNo(int slNo) { this.slNo = slNo; }
    public Integer getProductId() { return productId; }
    public Integer getProdId() { return productId; }
    public String getCode() { return productCode; }
    public String getProductCode() { return productCode; }
    public String getName() { return productName; }
    public String getProdName() { return productName; }
    public String getProductName() { return productName; }
    public BigDecimal getCost() { return cost; }
    public BigDecimal getPrice() { return price; }
    public void setPrice(BigDecimal price) { this.price = price; }
    public BigDecimal getQty() { return qty; }
    public void setQty(BigDecimal qty) { this.qty = qty; }
    public BigDecimal getQuantity() { return qty; }
    public void setQuantity(BigDecimal qty) { this.qty = qty; }
    public String getUnit() { return unit; }
    public String getUom() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
    public BigDecimal getTaxRate() { return taxRate; }

    /** The line subtotal, qty x price, before tax and discount. */
    public BigDecimal getAmount() { return qty.multiply(price); }
}
