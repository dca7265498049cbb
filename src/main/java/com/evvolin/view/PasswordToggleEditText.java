/*
 * Password field whose right-hand compound drawable acts as a show/hide toggle. init takes the
 * drawable set in the layout, or a default eye icon, and hides it. The text watcher shows the icon
 * whenever the text is non-empty, and focus changes show or hide it too. A touch-down on the icon
 * swaps the icon, flips between plain and masked text and moves the cursor to the end. Losing
 * focus attaches a short horizontal shake animation.
 */
package com.evvolin.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import com.evvolin.R;

/**
 * 切换输入时可以切换可见与不可见
 */
public class PasswordToggleEditText extends AppCompatEditText  implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Drawable placed in the right slot while the toggle is visible. It is replaced each time the
     * icon is swapped, with bounds set to its intrinsic size.
     */
    private Drawable toggleIcon;
      /**
       * Tracks the toggle state on its own, starting true, so the first tap on the icon always
       * switches to plain text.
       */
      private Boolean passwordHidden = true;
    public PasswordToggleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PasswordToggleEditText(Context context) {
        this(context, null);
    }

    public PasswordToggleEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    private void init() {
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        toggleIcon = getCompoundDrawables()[2];
        if (toggleIcon == null) toggleIcon = ContextCompat.getDrawable(getContext(), R.mipmap.eye_hide);  //没有为其设置图片则使用默认图片
        toggleIcon.setBounds(0, 0, toggleIcon.getIntrinsicWidth(), toggleIcon.getIntrinsicHeight());
        setToggleIconVisible(false);

        //当焦点发生变化时，这个接口回调方法将会被触发
        setOnFocusChangeListener(this);
        //绑定内容变化监听
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (getCompoundDrawables()[2] != null) {
            //按下时执行
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // The hit area is the icon's width just inside the right padding, with both bounds
                // exclusive. With width 600, right padding 20 and a 48 px icon, x must lie between
                // 532 and 580.
                boolean isInnerWidth = (motionEvent.getX() > getWidth() - getPaddingRight() - toggleIcon.getIntrinsicWidth())
                        && (motionEvent.getX() < getWidth() - getPaddingRight());
                if (isInnerWidth) {
                    // Runs before the transformation changes, so it picks the icon from the state
                    // being left.
                    setToggleIconDrawable();    //当图标点击事件触发切换不同图标样式
                    //passwordHidden初始值为true,初次点击时将会进入
                    if (passwordHidden) {
                        setTransformationMethod(HideReturnsTransformationMethod.getInstance());    //可将密码文本转换为可见文本
                        postInvalidate();        //为文本框更新
                        CharSequence charSequence = getText();    //记录初始文本内容
                        if (charSequence != null) {
                            //将光标移动到文本末尾
                            //实际上是将光标移动到制定的角标处
                            //当参数为Spannable中的位置则表示光标移动，参数为int类型的是指起始点和终止点，可以选中一定范围的文字
                            Selection.setSelection((Spannable) charSequence, charSequence.length());
                        }
                        passwordHidden = false;
                    }
                    //点击切换至隐藏文本形式
                    else {
                        setTransformationMethod(PasswordTransformationMethod.getInstance());
                        postInvalidate();        //为文本框更新

                        setSelection(getText().length());
                        passwordHidden = true;
                    }
                }
            }else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

            }
        }
        // The event still reaches the superclass, so a tap on the icon is also handled as an
        // ordinary touch on the field.
        return super.onTouchEvent(motionEvent);
    }

    //onFocusChange接口实现
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            //当获得焦点，而且用户输入的字符大于0时
            setToggleIconVisible(getText().length() > 0);
        } else {
            //失去焦点时，隐藏图标
            setToggleIconVisible(false);
            setShakeAnimation();
        }
    }

    /**
     * Only the right slot changes; the left, top and bottom drawables are read back and kept.
     */
    public void setToggleIconVisible(boolean visible) {
        //visible为true时显示，为false时不显示
        Drawable toggleDrawable = visible ? toggleIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], toggleDrawable, getCompoundDrawables()[3]);
    }

    public void setToggleIconDrawable() {
        //当密码框显示密码时眼睛图标，反之显示闭合图标
        if (getTransformationMethod() != PasswordTransformationMethod.getInstance()) {
            toggleIcon = ContextCompat.getDrawable(getContext(), R.mipmap.eye_hide);
        } else {
            toggleIcon = ContextCompat.getDrawable(getContext(), R.mipmap.eye_unhide);
        }
        toggleIcon.setBounds(0, 0, toggleIcon.getIntrinsicWidth(), toggleIcon.getIntrinsicHeight());
        // The new icon is shown only if the right slot was already filled, so swapping never
        // reveals a hidden toggle.
        setToggleIconVisible(getCompoundDrawables()[2] != null);
    }	//TextWatcher接口实现

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    //当输入框的文本发生变化时
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        //当输入框输入字符时，眼睛图标才出现
        setToggleIconVisible(charSequence.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void setShakeAnimation() {
        this.setAnimation(createShakeAnimation(3));
    }

    public Animation createShakeAnimation(int counts) {
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0); //实例化
        // CycleInterpolator swings the 10 px shift back and forth. With counts 3, the view
        // oscillates three times between -10 and +10 px over 500 ms.
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000 / 2);
        return translateAnimation;
    }
}
