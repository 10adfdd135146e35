/*
 * Tilts each pager page about its vertical axis by -30 degrees per page of offset: position 1
 * turns -30, position -1 turns +30.
 */
package com.lorvovia.certificatepinninghelper.photoviewer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class PhotoPageFlowTransformer implements ViewPager.PageTransformer{

    @Override
    public void transformPage(View view, float position) {
        view.setRotationY(position * -30);
    }
}
