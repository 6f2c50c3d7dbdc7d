package com.lorletia.shotnote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.View;

/**
 * Row of page dots, redrawn whenever the provider reports a page change.
 */
class SNHelpView$PageControl extends View implements SNHelpView$PagingInformationProviderListener {

        final SNHelpView helpView;
        private SNHelpView$PagingInformationProvider informationProvider;
        private Paint circlePaint = new Paint();
        private Paint circlePaintActive;

        public SNHelpView$PageControl(SNHelpView helpView,
                Context context,
                SNHelpView$PagingInformationProvider informationProvider) {
            super(context);
            this.helpView = helpView;
            circlePaint.setStyle(Style.FILL);
            circlePaint.setColor(Color.rgb(155, 155, 155));

            circlePaintActive = new Paint();
            circlePaintActive.setStyle(Style.FILL);
            circlePaintActive.setColor(Color.WHITE);

            this.informationProvider = informationProvider;
            // The provider keeps a single listener, so this replaces any earlier one.
            this.informationProvider.setListener(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int count = informationProvider.getCount();
            int index = informationProvider.getIndex();

            // circles are 33px apart with a radius of 4px, centered horizontally
            int sx = (this.getWidth() - (count - 1) * 33) / 2;
            for (int i = 0; i < count; i++) {
                // The current page's dot is white, and the others are grey.
                canvas.drawCircle(33 * i + sx, 4, 4,
                        index == i ? circlePaintActive : circlePaint);
            }
        }

        @Override
        public void onIndexChanged() {
            invalidate();
        }
    }
