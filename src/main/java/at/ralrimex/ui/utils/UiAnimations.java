package at.ralrimex.ui.utils;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public final class UiAnimations {
    /**
     * Off-screen offset for drawer slides; a drawer wider than 420 px would stay partly visible.
     */
    private static final double DRAWER_WIDTH = 420.0;

    private UiAnimations() {}

    /** Fade + slight slide up. */
    public static void fadeSlideIn(Node node) {
        // Start values are set before play so the node does not show at full opacity before the
        // first frame.
        node.setOpacity(0);
        node.setTranslateY(8);

        FadeTransition ft = new FadeTransition(Duration.millis(220), node);
        ft.setFromValue(0);
        ft.setToValue(1);

        TranslateTransition tt = new TranslateTransition(Duration.millis(220), node);
        tt.setFromY(8);
        tt.setToY(0);

        ParallelTransition pt = new ParallelTransition(ft, tt);
        pt.setInterpolator(Interpolator.EASE_OUT);
        pt.play();
    }

    /** Subtle pulse (e.g. after save). */
    public static void pulse(Node node) {
        ScaleTransition st = new ScaleTransition(Duration.millis(120), node);
        st.setFromX(1.0);
        st.setFromY(1.0);
        st.setToX(1.03);
        st.setToY(1.03);
        // Auto-reverse with two cycles goes 120 ms up to 1.03 and 120 ms back, about 240 ms in
        // total, ending at scale 1.0.
        st.setAutoReverse(true);
        st.setCycleCount(2);
        st.setInterpolator(Interpolator.EASE_BOTH);
        st.play();
    }

    /**
     * Rotate node by 360 degrees once (tap -> refresh).
     * Uses rotate property instead of layout-bound transforms.
     */
    public static void rotateOnce(Node node) {
        rotateOnce(node, null);
    }

    /**
     * Rotate node by 360 degrees once and call callback when finished.
     *
     * @param node node to rotate
     * @param onFinished callback after rotation has finished
     */
    public static void rotateOnce(Node node, Runnable onFinished) {
        // A null node skips the animation but still runs the callback at once, so the caller's
        // follow-up work still happens.
        if (node == null) {
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }

        RotateTransition rt = new RotateTransition(Duration.millis(820), node);
        // byAngle adds to the current rotation, so the end angle depends on where the node
        // started.
        rt.setByAngle(360);
        rt.setCycleCount(1);
        rt.setInterpolator(Interpolator.EASE_BOTH);

        rt.setOnFinished(e -> {
            // 360 degrees looks like 0, but resetting keeps the rotate value from growing by 360
            // on every tap.
            node.setRotate(0);
            if (onFinished != null) {
                onFinished.run();
            }
        });

        rt.play();
    }

    /**
     * Animates a sidebar-like region to a target width.
     * <br> <br>
     * Typical usage: collapse/expand navigation panels, drawers, or side menus.
     *
     * @param sidebar the region to animate (e.g., a {@code VBox} navigation/sidebar)
     * @param targetWidth the target pref width in pixels
     */
    public static void sidebarToggle(Region sidebar, double targetWidth) {
        // No start value is given, so the width animates from the current prefWidth.
        Timeline tl = new Timeline(
                new KeyFrame(Duration.millis(250),
                        new KeyValue(sidebar.prefWidthProperty(), targetWidth))
        );
        tl.play();
    }

    /**
     * Returns a looping "breathing" animation that combines a subtle pulsating scale change
     * with a gentle opacity pulse for additional liveliness.
     *
     * @param node the node to animate
     * @return the running ParallelTransition animation that can be paused, stopped, or replaced
     */
    public static Animation breathing(Node node) {
        // Combine tiny scale + opacity pulse for extra liveliness.
        ScaleTransition st = new ScaleTransition(Duration.seconds(1.4), node);
        st.setFromX(1.0);
        st.setFromY(1.0);
        st.setToX(1.06);
        st.setToY(1.06);
        st.setAutoReverse(true);
        // Indefinite with auto-reverse: 1.4 s out and 1.4 s back, so one full breath takes 2.8 s.
        st.setCycleCount(Animation.INDEFINITE);
        st.setInterpolator(Interpolator.EASE_BOTH);

        FadeTransition ft = new FadeTransition(Duration.seconds(1.4), node);
        ft.setFromValue(1.0);
        ft.setToValue(0.75);
        ft.setAutoReverse(true);
        ft.setCycleCount(Animation.INDEFINITE);

        ParallelTransition pt = new ParallelTransition(st, ft);

        pt.play();
        // Returned already playing; it never ends by itself, so the caller must stop it.
        return pt;
    }

    /**
     * Animates a drawer-like node sliding in from the right.
     *
     * @param node the drawer node to animate
     */
    public static void slideInFromRight(Node node) {
        // Jumps the node 420 px right first, so it always enters from the same offset wherever it
        // was.
        node.setTranslateX(DRAWER_WIDTH);

        TranslateTransition tt = new TranslateTransition(Duration.millis(250), node);
        tt.setToX(0);
        tt.setInterpolator(Interpolator.EASE_BOTH);
        tt.play();
    }

    /**
     * Animates a drawer-like node sliding out to the right.
     *
     * @param node     the drawer node to animate
     * @param onFinish callback to execute after the animation finishes
     */
    public static void slideOutToRight(Node node, Runnable onFinish) {
        // No from value: it slides out from the current X in 200 ms, quicker than the 250 ms
        // slide-in.
        TranslateTransition tt = new TranslateTransition(Duration.millis(200), node);
        tt.setToX(DRAWER_WIDTH);
        tt.setInterpolator(Interpolator.EASE_BOTH);

        // onFinish must be non-null; unlike rotateOnce, there is no null check here.
        tt.setOnFinished(e -> onFinish.run());
        tt.play();
    }

}
