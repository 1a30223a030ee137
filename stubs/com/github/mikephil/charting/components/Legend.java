// Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart): only what the app calls.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm {
        CIRCLE
    }

    public enum LegendPosition {
        ABOVE_CHART_LEFT
    }

    private LegendForm mForm = LegendForm.CIRCLE;
    private float mFormSize = 8f;
    private LegendPosition mPosition = LegendPosition.ABOVE_CHART_LEFT;

    public void setForm(LegendForm form) {
        mForm = form;
    }

    public LegendForm getForm() {
        return mForm;
    }

    /** Size of the colour mark beside each label, in dp. */
    public void setFormSize(float size) {
        mFormSize = size;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }

    public LegendPosition getPosition() {
        return mPosition;
    }
}
