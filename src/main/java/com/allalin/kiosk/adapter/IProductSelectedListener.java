/*
 * Callback through which a selected Product is passed to whoever listens for selections.
 */
package com.allalin.kiosk.adapter;

import com.allalin.kiosk.IAP.model.Product;

public interface IProductSelectedListener {
    public void itemSelected(Product p);
}
