/*
 * A banner view that slides or fades in and out and hides when clicked. show and hide each post a
 * task that runs 500 ms later, builds the matching animation on first use by animationType (1
 * slides by the view's measured height, 2 fades, 3 uses none), then starts it and sets the
 * visibility. The first constructor inflates a detached layout that attachTo adds over the
 * activity content; the second wraps an existing view.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.firebase.R;

public class NetworkAlertPanel {
    public int animationType = 1;
    public View v;
    public TextView textView;
    public Animation showAnimation;
    public Animation hideAnimation;


    public NetworkAlertPanel(Context context){
        v =  LayoutInflater.from(context).inflate(com.syriza.cmp.freecall.R.layout.activity_networkalertpanel, null);
        textView = (TextView) v.findViewById(R.id.text);
        v.setOnClickListener(new NetworkPanelClickListener(this));
    }

    public void attachTo(Activity activity){
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        activity.addContentView(v, p);
    }

    /**
     * The visibility check runs when hide is called, not when the task runs, so two calls within
     * 500 ms both post a task.
     */
    public void hide(){
        if(v == null || v.getVisibility()!=View.VISIBLE)return;
        v.postDelayed(new Runnable() {
            public void run() {
                if(3==animationType){}else if(hideAnimation==null){
                    if(1==animationType){
                        // The slide distance is fixed when the animation is first built and
                        // hideAnimation is then reused, so a later change in the view's height is
                        // not picked up.
                        int top = v.getMeasuredHeight()+(0);
                        hideAnimation = new TranslateAnimation(0, 0, 0, -top);}
                    else if(2==animationType){
                        hideAnimation = new AlphaAnimation(1, 0);}
                }
                if(hideAnimation!=null){
                    hideAnimation.setDuration(1500);
                    v.startAnimation(hideAnimation);}
                v.setVisibility(View.GONE);
            }
        }, 500);
    }

    public void show(){

        // Only a GONE view is shown; an INVISIBLE one is left as it is.
        if(v == null || v.getVisibility()!=View.GONE)return;
        v.postDelayed(new Runnable() {
            public void run() {
                if(3==animationType){}else if(showAnimation==null){
                    if(1==animationType){
                        int top = v.getMeasuredHeight()+(0);
                        showAnimation = new TranslateAnimation(0, 0, -top, 0);}
                    else if(2==animationType){
                        showAnimation = new AlphaAnimation(0, 1);}
                        }
                if(showAnimation!=null){
                    showAnimation.setDuration(2500);
                    v.startAnimation(showAnimation);}

                v.setVisibility(View.VISIBLE);}}, 500);};

    public NetworkAlertPanel(View view, int animationType){
        this.animationType = animationType;
        v = view;
        textView = (TextView) v.findViewById(R.id.text);
        v.setOnClickListener(new AlertPanelClickListener(this));
    }

}
