package com.galtaren.semplice.utils;

import android.os.Bundle;

/**
 * Callback receiving the arguments of a selected item
 */
public interface GenericActivityCallback {

    void onItemSelected(Bundle args);
}
