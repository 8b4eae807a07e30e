/*
 * Wraps each activity in a SlideFinishLayout configured from overridable hooks, and pairs every
 * start and finish with slide animations; finishNotAnim closes without any.
 */
package com.telleria.template;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;

import cn.welletix.android.R;

import com.telleria.custom.SlideFinishLayout;

public class TempSlideFinishActivity extends AppCompatActivity {


    SlideFinishLayout slideFinishLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


       // The hooks are read once here, so overriding getSupportSlide and its siblings is the way
       // to change sliding; later changes need getSlideFinishLayout.
       slideFinishLayout= (SlideFinishLayout) getLayoutInflater().inflate(R.layout.temp_slide_finish_layout,null);
        slideFinishLayout.setDuration(300);
        slideFinishLayout.setSupportSlide(getSupportSlide());
        slideFinishLayout.setSupportLeftSlide(getSupportLeftSlide());
        slideFinishLayout.setSupportRightSlide(getSupportRightSlide());
        // This is 80 dp in pixels for the current density, for example 160 px at density 2.0.
        int finishOffset= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,80,getResources().getDisplayMetrics());
        slideFinishLayout.setFinishOffset(finishOffset);
        slideFinishLayout.setActivityDecorView(this);
};

    public boolean getSupportSlide(){
        return  true;
    }

    public boolean getSupportLeftSlide(){
        return true;
    }

    public boolean getSupportRightSlide(){
        return true;
    }

    public SlideFinishLayout getSlideFinishLayout(){
        return slideFinishLayout;
    }

    public void addmIgnoredViews(View v){
        slideFinishLayout.addmIgnoredViews(v);
    }
    public void removemIgnoredViews(View v){
        slideFinishLayout.removemIgnoredViews(v);
    }
    /**
     * Calls super.finish to skip this class's finish override and its exit animation, then clears
     * the default transition.
     */
    public void finishNotAnim(){
        super.finish();
        overridePendingTransition(0,0);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every startActivity(Intent) here, including skipPage calls from subclasses and
        // fragments, gets the enter animation.
        overridePendingTransition(R.anim.slide_finish_enter,0);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,R.anim.slide_finish_exit);
    }
}
