package com.tornera.smartlink;

import java.math.BigDecimal;

/** A purchase, purchase-return or opening-stock line: a SaleItem with its purchase rate. */
public class CartItem extends SaleItem {
    private BigDecimal rate;

    public CartItem(int slNo, Integer productId, String code, String name, BigDecimal rate, BigDecimal cost,
                    BigDecimal price, BigDecimal qty, BigDecimal taxRate, String uom) {
        super(slNo, productId, code, name, cost, price, qty, taxRate, uom);
        this.rate = rate;
    }

    public BigDecimal getRate() { return rate; }
    public void setRate(BigDecimal rate) { this.rate = rate; }

    /** The line amount at the purchase rate, qty x rate. */
    @Override
    public BigDecimal getAmount() { return getQty().multiply(rate); }
}
