package com.garvefen.hp.widget.guide.base;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手指引的构建器：设置高亮目标、遮罩透明度、高亮圆角与内边距、触摸行为和要显示的指引组件，
 * 最后 createGuide() 得到 Guide。所有 set 方法返回自身，可以链式调用。
 */
public class GuideBuilder {

    View targetView;
    /**
     * 遮罩透明度 0~255，默认 255（不透明黑）
     */
    int alpha = 255;
    /**
     * 高亮区域圆角（dp）
     */
    int highTargetCorner;
    /**
     * 高亮区域相对目标向外扩的距离（dp）
     */
    int highTargetPadding;
    /**
     * true 时遮罩连目标也盖住（不挖空）
     */
    boolean overlayTarget;
    /**
     * true 时点在指引组件以外的位置会传给下面的界面
     */
    boolean outsideTouchable;
    /**
     * 遮罩加到这个 id 的 ViewGroup 上，-1 表示加到窗口的 DecorView
     */
    int fullingViewId = -1;
    final List<Component> components = new ArrayList<>();

    public GuideBuilder setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    public GuideBuilder setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
        return this;
    }

    public GuideBuilder setHighTargetCorner(int corner) {
        this.highTargetCorner = corner;
        return this;
    }

    public GuideBuilder setHighTargetPadding(int padding) {
        this.highTargetPadding = padding;
        return this;
    }

    public GuideBuilder setOverlayTarget(boolean overlayTarget) {
        this.overlayTarget = overlayTarget;
        return this;
    }

    public GuideBuilder setOutsideTouchable(boolean touchable) {
        this.outsideTouchable = touchable;
        return this;
    }

    public GuideBuilder setFullingViewId(int id) {
        this.fullingViewId = id;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        if (component != null) {
            components.add(component);
        }
        return this;
    }

    /**
     * 用当前设置生成指引，之后再改构建器不影响已生成的指引
     */
    public Guide createGuide() {
        return new Guide(this);
    }
}
