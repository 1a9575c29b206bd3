/*
 * Draws a cross-shaped directional pad and turns the primary touch point into four up, down, left
 * and right flags. Touch handling measures the point's offset from the view centre as a fraction
 * of half the width and height, then hands the flags to update. update stores them, redraws, and
 * tells the listener only when the set changes. onDraw rebuilds the cross path on each draw and
 * uses the flags to light the pressed arms. All colours depend on isEnabled.
 */
package de.solbero.emulator1908;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DPadView extends View {
    /**
     * Receives all four flags at once each time any one of them changes, so two flags can be true
     * together for a diagonal press.
     */
    public interface Listener { void onDPadChanged(boolean u, boolean d, boolean l, boolean r); }
    private final Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG), strokeOuter=new Paint(Paint.ANTI_ALIAS_FLAG), strokeInner=new Paint(Paint.ANTI_ALIAS_FLAG), arrow=new Paint(Paint.ANTI_ALIAS_FLAG), highlight=new Paint(Paint.ANTI_ALIAS_FLAG), centerFill=new Paint(Paint.ANTI_ALIAS_FLAG), centerStroke=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cross=new Path();
    /**
     * Current pressed directions; only update writes them, and onDraw reads them.
     */
    private Listener listener; private boolean up,down,left,right;

    /**
     * The software layer lets the setShadowLayer glow on the stroked outlines render. setClickable
     * lets the view take touches and makes performClick meaningful.
     */
    public DPadView(Context c, AttributeSet a){ super(c,a); setFocusable(false); setClickable(true); setLayerType(LAYER_TYPE_SOFTWARE,null);
        strokeOuter.setStyle(Paint.Style.STROKE); strokeOuter.setStrokeWidth(dp(4)); strokeOuter.setShadowLayer(dp(6),0,0,Color.rgb(255,46,244));
        strokeInner.setStyle(Paint.Style.STROKE); strokeInner.setStrokeWidth(dp(2)); strokeInner.setShadowLayer(dp(5),0,0,Color.rgb(22,221,255));
        arrow.setStyle(Paint.Style.FILL); highlight.setStyle(Paint.Style.FILL);
    }

    public void setListener(Listener l){ listener=l; }
    /**
     * Converts density-independent units to pixels, e.g. dp(4) at density 2.0 gives 8 px.
     */
    private float dp(float v){ return v*getResources().getDisplayMetrics().density; }

    /**
     * Each arm is 2 × arm wide, with arm being 18% of the shorter side. A 200×200 view gets arm
     * 36, so each bar is 72 px wide. The inset pulls the arm ends in from the edges.
     */
    @Override protected void onDraw(Canvas cv){ super.onDraw(cv); float w=getWidth(), h=getHeight(), cx=w/2f, cy=h/2f; float arm=Math.min(w,h)*.18f; float inset=dp(7);
        // Traces the twelve corners of a plus sign clockwise, starting at the top-left corner of
        // the upper arm.
        cross.reset(); cross.moveTo(cx-arm,inset); cross.lineTo(cx+arm,inset); cross.lineTo(cx+arm,cy-arm); cross.lineTo(w-inset,cy-arm); cross.lineTo(w-inset,cy+arm); cross.lineTo(cx+arm,cy+arm); cross.lineTo(cx+arm,h-inset); cross.lineTo(cx-arm,h-inset); cross.lineTo(cx-arm,cy+arm); cross.lineTo(inset,cy+arm); cross.lineTo(inset,cy-arm); cross.lineTo(cx-arm,cy-arm); cross.close();
        fill.setColor(isEnabled()?Color.rgb(18,23,41):Color.rgb(22,24,34)); strokeOuter.setColor(isEnabled()?Color.rgb(255,46,244):Color.rgb(84,78,108)); strokeInner.setColor(isEnabled()?Color.rgb(22,221,255):Color.rgb(86,92,118));
        cv.drawPath(cross,fill); cv.drawPath(cross,strokeOuter); cv.drawPath(cross,strokeInner);
        // Highlight of the pressed directions, clipped to the cross.
        cv.save(); cv.clipPath(cross); highlight.setColor(isEnabled()?Color.argb(180,131,61,255):Color.argb(70,90,90,120));
        // Each rectangle runs to the view edge but stops 0.15 × arm short of the centre; the clip
        // cuts it back to the cross, so only the arm lights up.
        if(up) cv.drawRect(cx-arm,0,cx+arm,cy-arm*.15f,highlight);
        if(down) cv.drawRect(cx-arm,cy+arm*.15f,cx+arm,h,highlight);
        if(left) cv.drawRect(0,cy-arm,cx-arm*.15f,cy+arm,highlight);
        if(right) cv.drawRect(cx+arm*.15f,cy-arm,w,cy+arm,highlight);
        cv.restore();
        // Center neon ring.
        centerFill.setColor(isEnabled()?Color.rgb(10,13,24):Color.rgb(28,31,39)); centerStroke.setStyle(Paint.Style.STROKE); centerStroke.setStrokeWidth(dp(2)); centerStroke.setColor(Color.rgb(79,124,255)); cv.drawCircle(cx,cy,arm*.62f,centerFill); cv.drawCircle(cx,cy,arm*.62f,centerStroke);
        // Readable light arrows.
        arrow.setColor(Color.rgb(241,247,255)); float r=Math.min(w,h)*.075f; triangle(cv,cx,h*.17f,r,0); triangle(cv,cx,h*.83f,r,2); triangle(cv,w*.17f,cy,r,3); triangle(cv,w*.83f,cy,r,1); }

    /**
     * dir 0 points up, 1 right, 2 down, and any other value left. A new Path is allocated on each
     * call.
     */
    private void triangle(Canvas c,float x,float y,float r,int dir){ Path p=new Path(); if(dir==0){p.moveTo(x,y-r);p.lineTo(x-r,y+r);p.lineTo(x+r,y+r);} else if(dir==1){p.moveTo(x+r,y);p.lineTo(x-r,y-r);p.lineTo(x-r,y+r);} else if(dir==2){p.moveTo(x,y+r);p.lineTo(x-r,y-r);p.lineTo(x+r,y-r);} else {p.moveTo(x-r,y);p.lineTo(x+r,y-r);p.lineTo(x+r,y+r);} p.close(); c.drawPath(p,arrow); }

    /**
     * Disabled views return false so the event is not consumed. On down and move, the parent is
     * told not to intercept so a drag is not taken over. Up or cancel releases every direction.
     * Other actions are consumed without change. Example with a width of 200: x=170 gives nx=0.7,
     * which is past 0.24, so right is pressed; x=120 gives 0.2, so neither left nor right. Both
     * axes are tested independently, so a corner press sets two flags.
     */
    @Override public boolean onTouchEvent(MotionEvent e){ if(!isEnabled()) return false; int action=e.getActionMasked(); if(action==MotionEvent.ACTION_DOWN && getParent()!=null) getParent().requestDisallowInterceptTouchEvent(true); if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL){ update(false,false,false,false); if(getParent()!=null) getParent().requestDisallowInterceptTouchEvent(false); performClick(); return true; } if(action!=MotionEvent.ACTION_DOWN && action!=MotionEvent.ACTION_MOVE) return true; if(getParent()!=null) getParent().requestDisallowInterceptTouchEvent(true); float nx=(e.getX()-getWidth()/2f)/(getWidth()/2f), ny=(e.getY()-getHeight()/2f)/(getHeight()/2f); float t=.24f; boolean l=nx<-t,r=nx>t,u=ny<-t,d=ny>t; if(Math.abs(nx)<t && Math.abs(ny)<t){u=d=l=r=false;} update(u,d,l,r); return true; }
    /**
     * The early return keeps the repeated move events from redrawing or notifying the listener
     * when nothing changed.
     */
    private void update(boolean u,boolean d,boolean l,boolean r){ if(up==u&&down==d&&left==l&&right==r) return; up=u; down=d; left=l; right=r; invalidate(); if(listener!=null) listener.onDPadChanged(up,down,left,right); }
    /**
     * Called on release so click and accessibility handling run; it always reports the click as
     * handled.
     */
    @Override public boolean performClick(){ super.performClick(); return true; }
}
