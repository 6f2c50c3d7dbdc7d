/*
 * Preference row that shows an optional bitmap in the prefIcon view of its own layout, hiding that
 * view while no bitmap is set.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * アイコン付きの設定項目
 */
public class SNPreferenceScreenWithIcon extends Preference {
    private Bitmap mBitmap;
    private ImageView mIcon;

    public SNPreferenceScreenWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        // mIcon keeps the last bound row's image view so setImageIcon can update it later without
        // a rebind.
        mIcon = (ImageView) view.findViewById(R.id.prefIcon);	// prefIcon は、自作したxmlで使用している
        //アイコン設定
        if(mBitmap == null){
            mIcon.setVisibility(View.GONE);
        }else{
            mIcon.setImageBitmap(mBitmap);
            mIcon.setVisibility(View.VISIBLE);
        }

        super.onBindView(view);
    }

    /**
     * Stores the bitmap for later binds and, if a view is already bound, updates it at once; null
     * hides the icon.
     */
    public void setImageIcon(Bitmap bitmap){
        mBitmap = bitmap;
        if(mIcon != null){
            if(mBitmap==null){
                mIcon.setVisibility(View.GONE);
            }else{
                mIcon.setImageBitmap(mBitmap);
                mIcon.setVisibility(View.VISIBLE);
            }
        }
    }

}
