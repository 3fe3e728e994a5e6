/*
 * A text display for a named feature that also carries its transposed x and z, name, diameter and
 * visible and added flags for other code. After the base configure it sets the grid to 2 by 1
 * cells.
 */
package uk.dallalor.mars;

import android.content.Context;

public class ZeusFeatureLabel extends ZeusDisplay {

    public float transposedX;

    public float transposedZ;

    public String name;

    public boolean visible = true;

    public boolean added = true;

    public float diameter;

    @Override
    public void configure(ZeusConfig config, Context context, ZeusRenderer renderer, String text) {
        super.configure(config, context, renderer, text);
        super.columns = 2;
        super.rows = 1;
    }
}
