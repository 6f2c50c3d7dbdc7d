package com.lorletia.shotnote;

/**
 * Maps each ChangeTextureState ordinal to a case number 1 to 5, so switches keep working if the
 * enum's constant order changes.
 */
class SNDetailAndEditViewActivity$37 {
    static final int[] $SwitchMap$com$lorletia$shotnote$SNES2Renderer$ChangeTextureState;

    static {
        int[] iArr = new int[SNES2Renderer$ChangeTextureState.values().length];
        $SwitchMap$com$lorletia$shotnote$SNES2Renderer$ChangeTextureState = iArr;
        // A missing constant raises NoSuchFieldError, which is ignored; that slot stays 0 and
        // matches no case.
        try {
            iArr[SNES2Renderer$ChangeTextureState.START.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$lorletia$shotnote$SNES2Renderer$ChangeTextureState[SNES2Renderer$ChangeTextureState.READED_JPEG.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$lorletia$shotnote$SNES2Renderer$ChangeTextureState[SNES2Renderer$ChangeTextureState.CHANGING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$lorletia$shotnote$SNES2Renderer$ChangeTextureState[SNES2Renderer$ChangeTextureState.CHANGED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$lorletia$shotnote$SNES2Renderer$ChangeTextureState[SNES2Renderer$ChangeTextureState.INVALID.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
