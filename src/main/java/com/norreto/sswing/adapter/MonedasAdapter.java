/*
 * Fills a hint spinner with every currency from CoreUtils.getAllCurrencies, converted to
 * Utils.Moneda and sorted by Moneda's natural order. After sorting, an entry built from a null
 * Currency is inserted at index 0. That places it at the hint position, which SpinnerHintAdapter
 * disables and draws gray.
 */
package com.norreto.sswing.adapter;

import android.content.Context;

import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.utils.Utils;

import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class MonedasAdapter extends SpinnerHintAdapter<Utils.Moneda> {
    public MonedasAdapter(Context context) {
        super(context, getMonedasList());
    }

    private static List<Utils.Moneda> getMonedasList() {
        List<Utils.Moneda> monedas = Utils.currencyToMoneda(CoreUtils.getAllCurrencies());
        Collections.sort(monedas);
        monedas.add(0, new Utils.Moneda((Currency) null));
        return monedas;
    }
}
