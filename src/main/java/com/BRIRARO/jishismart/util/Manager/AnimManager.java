/*
 * Builds short view animations as a fresh AnimationSet per call: delete and add effects that scale
 * then slide, a sideways delete, a right-then-left slide, a shrink and a fade-in. Distances are
 * given in dp and converted to pixels through the context's display metrics. Every set calls
 * setFillAfter(false), so the view returns to its original state when the animation ends. The time
 * getters return durations that callers can use to schedule work after an animation.
 */
package com.BRIRARO.jishismart.util.Manager;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimManager {

	private Context context;
	private AnimationSet AnimSet;
	
	public AnimManager(Context context){
		this.context = context;
	}
	
	/**
	 * Converts dp to pixels and truncates the result; at density 2.0, 75dp becomes 150px.
	 */
	private int dp2px(int f){
		float dp = f;
		Resources r = context.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return (int) px;
	}
	
	/**
	 * 删除的动画SET
	 */
	public AnimationSet getDeleteAnimSet(){
		
		// Passing true makes the child animations share the set's interpolator.
		AnimSet = new AnimationSet(true);
		
		/**大小缩小动画**/
		ScaleAnimation sA = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.8f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);	        
		// During the first 100 ms the width shrinks to 10% and the height to 80%, scaled about the
		// view's centre.
		sA.setDuration(100);
		/**向下移动动画**/
		TranslateAnimation tA = new TranslateAnimation(0.0f, 0.0f, 0.0f, dp2px(75));
		tA.setDuration(100);
		// The downward slide starts when the scale ends, so the whole set runs 200 ms.
		tA.setStartOffset(100);

	    AnimSet.addAnimation(sA);
	    AnimSet.addAnimation(tA);
	    AnimSet.setFillAfter(false);
	    
		return AnimSet;
	}

	
	/**
	 * Sum of the two 100 ms phases used by the delete and add sets.
	 */
	public int getDeleteAnimTime(){
		return 100*2;
	}
	
	/**
	 * 增加的动画SET
	 */
	public AnimationSet getAddAnimSet(){
		
		AnimSet = new AnimationSet(true);
		
		/**大小缩小动画**/
		ScaleAnimation sA = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.8f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);	        
		sA.setDuration(100);
		/**向上移动动画**/
		TranslateAnimation tA = new TranslateAnimation(0.0f, 0.0f, 0.0f, -dp2px(75));
		tA.setDuration(100);
		// Same timing as the delete set, but the 75dp slide goes upward.
		tA.setStartOffset(100);
		
	    AnimSet.addAnimation(sA);
	    AnimSet.addAnimation(tA);
	    AnimSet.setFillAfter(false);
	    
		return AnimSet;
	}
	
	/**
	 * 横向移动的删除动画SET
	 */
	public AnimationSet getDeleteAnimSet2(){
		
		AnimSet = new AnimationSet(true);
		
		ScaleAnimation sA = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.1f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);	        
		// Here the height shrinks to 10% and the width to 80%; the 150dp slide to the right then
		// starts at 100 ms.
		sA.setDuration(100);
		
		TranslateAnimation tA = new TranslateAnimation(0.0f, dp2px(150), 0.0f, 0.0f);
		tA.setDuration(100);
		tA.setStartOffset(100);
		
	    AnimSet.addAnimation(sA);
	    AnimSet.addAnimation(tA);
	    AnimSet.setFillAfter(false);
	    
		return AnimSet;	
	}
	
	
	public  AnimationSet getModifySecurityAnim(){
		
		AnimSet = new AnimationSet(true);
		
		TranslateAnimation tA = new TranslateAnimation(0.0f, dp2px(100), 0.0f, 0.0f);
		tA.setDuration(200);
		
		TranslateAnimation tA2 = new TranslateAnimation(0.0f, -dp2px(100), 0.0f, 0.0f);
		tA2.setDuration(200);
		// The slide back to the left starts as the first slide ends, so the set spans 400 ms in
		// total.
		tA2.setStartOffset(200);
		
	    AnimSet.addAnimation(tA);
	    AnimSet.addAnimation(tA2);
	    AnimSet.setFillAfter(false);
		
	    return AnimSet;
	}
	
	/**
	 * Returns 200 ms, the duration of each of the two slides.
	 */
	public int getModifySecurityTime(){
		return 200;
	}
	
	
	public AnimationSet getSpeakAnim(){
		
		AnimSet = new AnimationSet(true);
		
		ScaleAnimation sA = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);	        
		// Shrinks both axes to 10% about the centre over 800 ms.
		sA.setDuration(800);

	    AnimSet.addAnimation(sA);
	    AnimSet.setFillAfter(false);
		
	    return AnimSet;
	}
	
	
	public AnimationSet getWelcomeAnim(){
		
		AnimSet = new AnimationSet(true);
		
		AlphaAnimation aA = new AlphaAnimation(0.0f, 1.0f);
		// Fades from fully transparent to opaque over one second.
		aA.setDuration(1000);
		
		AnimSet.addAnimation(aA);
		AnimSet.setFillAfter(false);
		
		return AnimSet;
	}
	
}
