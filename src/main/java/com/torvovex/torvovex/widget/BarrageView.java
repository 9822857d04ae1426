/*
 * Runs a scrolling-comment overlay. start seeds four horizontal lanes, and each lane keeps itself
 * busy: when a bubble's entry phase ends, it launches the next item on the same lane. Items are
 * taken round-robin through nextIndex, and TextViews return to idleViews for reuse after their
 * exit phase. shownItems records which items have a visible bubble; a second bubble for the same
 * item is drawn fully transparent.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.model.BarrageItem;
import com.torvovex.www.R;

import java.util.ArrayList;
import java.util.List;

public class BarrageView extends RelativeLayout{
    /**
     * Read once at construction, so the start column is the screen width as AppUtils held it then.
     */
    private int baseX = AppUtils.screenWidth;
    private boolean running;
    private List<BarrageItem> items = new ArrayList<>();
    private List<TextView> idleViews = new ArrayList<>();
    private List<BarrageItem> shownItems = new ArrayList<>();
    private List<TextView> activeViews = new ArrayList<>();
    private int nextIndex = 0;
    private Context context;
    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setContext(context);
    }

    private void addBarrage(final BarrageItem item, final TextView tv, final int baseY){
        activeViews.add(tv);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(tv,params);
        tv.startAnimation(createMoveAnimation(item,tv,baseY));

    }

    private TranslateAnimation createMoveAnimation(final BarrageItem item,final TextView tv,final int baseY){
        // Each bubble drops a random 0 to screenHeight/16 below its lane, so bubbles on one lane
        // do not line up exactly.
        int yRandom = (int) (Math.random()*AppUtils.screenHeight/16);

        final int y = baseY + yRandom;
        final int startX = baseX;
        // A start offset of 200 to 1199 ms staggers the entries within a lane and across lanes.
        final int delay = (int) (Math.random() * 1000) + 200;

        // The entry phase moves the bubble left by its own measured width. When the next bubble on
        // this lane starts at baseX, this one has just cleared that start column.
        final TranslateAnimation animation = new TranslateAnimation(startX, startX-item.measureWidth(tv), y, y);
        // widthScale, set by measureWidth above, is used directly as the first phase's duration in
        // milliseconds.
        animation.setDuration(item.widthScale);
        animation.setFillAfter(true);
        animation.setStartOffset(delay);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tv.clearAnimation();
                // Chaining happens before the exit phase, so the lane refills as soon as this
                // bubble has moved one width in. After stop, running is false and no new bubble
                // follows.
                if(running){
                    //从弹幕Item列表中取出一个数据开始在同一高度上新显示一个弹幕
                    showItem(baseY);
                }
                // The exit phase continues from where the entry phase ended and carries the bubble
                // past the left edge, to minus its width, over scaleBase ms.
                TranslateAnimation exitAnimation = new TranslateAnimation(baseX-item.measureWidth(tv),-item.measureWidth(tv), y, y);
                exitAnimation.setDuration(item.scaleBase);
                exitAnimation.setFillAfter(true);
                exitAnimation.setInterpolator(new LinearInterpolator());
                exitAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only the visible copy releases the item from shownItems; a transparent
                        // duplicate ending first must not mark the visible one as gone.
                        if(tv.getAlpha() != 0){
                            shownItems.remove(item);
                        }
                        tv.clearAnimation();
                        removeView(tv);
                        activeViews.remove(tv);
                        idleViews.add(tv);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                tv.startAnimation(exitAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return animation;
    }

    private void showItem(int baseY){
        int count = items.size();
        if(count == 0){
            return;
        }
        // Wraps the cursor, because setItems may have shortened the list since the last call.
        if(nextIndex >= count){
            nextIndex = 0;
        }
        int index = nextIndex;

        BarrageItem item;
        item = items.get(index);
        TextView tv;
        // Reused views keep the background and padding from their creation, so only text, size,
        // colour and alpha are reset below.
        if(!idleViews.isEmpty()){
            tv = idleViews.remove(0);
        }else{
            tv = new TextView(context);
            tv.setBackgroundResource(R.drawable.bg_time_tip);
            tv.setPadding(20,10,20,10);
        }
        tv.setText(item.getContent());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getFontSize());
        tv.setTextColor(item.getFontColorValue());


        //如果弹幕对象已经显示过，则设置为透明就好了。
        if(shownItems.contains(item)){
            tv.setAlpha(0);
        }else{
            tv.setAlpha(1);
            shownItems.add(item);
        }
        addBarrage(item,tv,baseY);

        nextIndex++;
    }

    private void setContext(Context context){
        this.context = context;
    }
    public void start(){
        if(running){
            return;
        }
        // Does nothing without items, and adding items does not start the lanes by itself.
        if(items.size() == 0){
            return;
        }
        running = true;
        // Lanes sit at 1/8 to 4/8 of the screen height. With a 1600 px screen that is 200, 400,
        // 600 and 800 px, before the random drop.
        int distance = AppUtils.screenHeight/8;
        //开始第一次弹幕，设置4条弹幕
        for(int i =1;i<5; i++){
            int baseY =  distance * i;
            showItem(baseY);
        }
    }

    public void addItem(BarrageItem item){
        // Inserting at the cursor makes the new item the next one shown. With 3 items and
        // nextIndex 1, the new item takes index 1. A cursor past the end is reset to 0, so the
        // item goes to the front.
        if (nextIndex >= items.size()){
            nextIndex = 0;
        }
        items.add(nextIndex,item);
    }

    public void setItems(List<BarrageItem> items){
        this.items.clear();
        // Copies the entries into the view's own list, so later changes to the caller's list do
        // not reach it; null or empty leaves it cleared. nextIndex is not reset here; showItem
        // wraps it.
        if (items != null && items.size() != 0){
            this.items.addAll(items);

        }
    }

    public void stop(){
        // Clearing running first stops the chaining. Clearing shownItems lets every item show
        // visibly after the next start.
        this.running = false;
        for(TextView tv: activeViews){
            tv.clearAnimation();
            removeView(tv);
        }
        activeViews.clear();
        shownItems.clear();
    }

}
