package com.ralvenex.pdmgui.presentation.balloontip;

import com.ralvenex.pdmgui.presentation.balloontip.utils.FlipUtils;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A rounded balloon with a text (and an optional icon) whose tip points at a component. The
 * balloon lies in the popup layer of the window of that component and is hidden until
 * setVisible(true).
 */
public class BalloonTip extends JComponent {

    private static final long serialVersionUID = -3478402573196387213L;

    /** Where the balloon sits: its left or right edge in line with the component, above or below it. */
    public enum Alignment {
        LEFT_ALIGNED_ABOVE, RIGHT_ALIGNED_BELOW
    }

    private final Component attachedComponent;
    private final Alignment alignment;
    private final Color borderColor;
    private final Color fillColor;
    private final int hOffset;
    private final int vOffset;
    private final int arcWidth;
    private final int arcHeight;
    private final JLabel label = new JLabel("");
    /**
     * With the fader off, shown and hidden take effect at once.
     */
    private boolean fader;
    /**
     * Opacity from 0 to 1 that paint() applies to the whole balloon; it is 1 except during a fade.
     */
    private float alpha = 1f;
    private Timer fadeTimer;

    /**
     * @param attachedComponent the component the tip points at
     * @param alignment         where the balloon is placed
     * @param borderColor       color of the outline
     * @param fillColor         background color
     * @param padding           space between the outline and the text
     * @param hOffset           distance from the balloon's aligned edge to the tip
     * @param vOffset           height of the tip
     * @param arcWidth          width of the rounded corners
     * @param arcHeight         height of the rounded corners
     * @param useCloseButton    whether the balloon has a button that hides it
     */
    public static BalloonTip createRoundedBalloonTip(Component attachedComponent, Alignment alignment, Color borderColor,
            Color fillColor, int padding, int hOffset, int vOffset, int arcWidth, int arcHeight, boolean useCloseButton) {
        return new BalloonTip(attachedComponent, alignment, borderColor, fillColor, padding, hOffset, vOffset, arcWidth,
                arcHeight, useCloseButton);
    }

    private BalloonTip(Component attachedComponent, Alignment alignment, Color borderColor, Color fillColor, int padding,
            int hOffset, int vOffset, int arcWidth, int arcHeight, boolean useCloseButton) {
        this.attachedComponent = attachedComponent;
        this.alignment = alignment;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.hOffset = hOffset;
        this.vOffset = vOffset;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
        setOpaque(false);
        // The horizontal gap keeps padding pixels between the text and the close button.
        setLayout(new BorderLayout(padding, 0));
        boolean above = alignment == Alignment.LEFT_ALIGNED_ABOVE;
        // The tip takes vOffset pixels below (or above) the rounded body.
        setBorder(BorderFactory.createEmptyBorder(padding + (above ? 0 : vOffset), padding, padding + (above ? vOffset : 0), padding));
        add(label, BorderLayout.CENTER);
        if (useCloseButton) {
            JButton closeButton = new JButton("x");
            closeButton.setMargin(new Insets(0, 2, 0, 2));
            closeButton.setFocusable(false);
            closeButton.setContentAreaFilled(false);
            closeButton.setBorder(BorderFactory.createEmptyBorder());
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });
            add(closeButton, BorderLayout.EAST);
        }
        // Goes around the override so the balloon starts hidden without packing or fading; it
        // joins the layered pane only in pack().
        super.setVisible(false);
    }

    public String getText() {
        return label.getText();
    }

    public void setText(String text) {
        label.setText(text);
        // Re-sizes and re-places the balloon after every change of content; nothing happens while
        // the component is in no window.
        pack();
    }

    public void setIcon(ImageIcon icon) {
        label.setIcon(icon);
        pack();
    }

    /** With the fader on, the balloon fades in when shown and fades out when hidden. */
    public void enableFader(boolean enable) {
        fader = enable;
    }

    /** Sizes the balloon to its content and places it at the attached component. */
    public void pack() {
        JLayeredPane layeredPane = getLayeredPane();
        // Without a root pane there is no layer to join; pack() runs again when the balloon is
        // shown.
        if (layeredPane == null) {
            return;
        }
        // Added once; later calls only resize and move it.
        if (getParent() != layeredPane) {
            layeredPane.add(this, JLayeredPane.POPUP_LAYER);
        }
        setSize(getPreferredSize());
        // The component's location is relative to its parent, so it is converted to layered pane
        // coordinates.
        Point p = SwingUtilities.convertPoint(attachedComponent.getParent(), attachedComponent.getLocation(), layeredPane);
        // Above, the left edges line up: a component at (100, 200) and a 80 x 40 balloon give
        // (100, 160). Below, the right edges line up: with a component 60 wide, x = 100 + 60 - 80
        // = 80.
        int x = alignment == Alignment.LEFT_ALIGNED_ABOVE ? p.x : p.x + attachedComponent.getWidth() - getWidth();
        int y = alignment == Alignment.LEFT_ALIGNED_ABOVE ? p.y - getHeight() : p.y + attachedComponent.getHeight();
        // Clamped at 0 so the balloon never starts left of or above the layered pane; it may then
        // overlap the component.
        setLocation(Math.max(0, x), Math.max(0, y));
        revalidate();
        repaint();
    }

    @Override
    public void setVisible(boolean visible) {
        // Asking for the current state does nothing, so repeated calls do not restart a fade.
        if (visible == isVisible()) {
            return;
        }
        if (visible) {
            // Packed before showing so the balloon follows where the component is now.
            pack();
        }
        if (!fader) {
            super.setVisible(visible);
            return;
        }
        fade(visible);
    }

    private void fade(final boolean in) {
        // A running fade is stopped first, so two timers never change alpha together.
        if (fadeTimer != null) {
            fadeTimer.stop();
        }
        // Every fade starts fully transparent or fully opaque, wherever a stopped fade had left
        // alpha.
        alpha = in ? 0f : 1f;
        if (in) {
            super.setVisible(true);
        }
        // Steps of 0.1 every 40 ms: a full fade takes about 10 steps, roughly 400 ms.
        fadeTimer = new Timer(40, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clamping makes alpha reach exactly 1 or 0 despite float rounding, so the test
                // below always ends the fade, at most one step late.
                alpha = Math.max(0f, Math.min(1f, alpha + (in ? 0.1f : -0.1f)));
                if (alpha == (in ? 1f : 0f)) {
                    fadeTimer.stop();
                    if (!in) {
                        BalloonTip.super.setVisible(false);
                        // Reset after fading out so a later show without the fader is fully
                        // opaque.
                        alpha = 1f;
                    }
                }
                repaint();
            }
        });
        fadeTimer.start();
    }

    private JLayeredPane getLayeredPane() {
        JRootPane rootPane = SwingUtilities.getRootPane(attachedComponent);
        return rootPane == null ? null : rootPane.getLayeredPane();
    }

    @Override
    public void paint(Graphics g) {
        // Works on a copy, so the composite does not carry over to painting outside this balloon.
        Graphics2D g2 = (Graphics2D) g.create();
        // Applied in paint() rather than paintComponent(), so the label and the close button fade
        // with the balloon.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        super.paint(g2);
        g2.dispose();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // One pixel less so the outline stays inside the bounds.
        int w = getWidth() - 1;
        int h = getHeight() - 1;
        // The shape is worked out for a left aligned balloon above the component and then flipped.
        Point[] tip = { new Point(hOffset, h - vOffset - 1), new Point(hOffset, h), new Point(hOffset + vOffset, h - vOffset - 1) };
        int bodyY = 0;
        if (alignment == Alignment.RIGHT_ALIGNED_BELOW) {
            // Below the component the tip is at the top, so the body starts vOffset pixels lower.
            bodyY = vOffset;
            for (int i = 0; i < tip.length; i++) {
                tip[i] = FlipUtils.flipVertically(tip[i].x, tip[i].y, w);
                tip[i] = FlipUtils.flipHorizontally(tip[i].x, tip[i].y, h);
            }
        }
        Polygon pointer = new Polygon();
        for (Point p : tip) {
            pointer.addPoint(p.x, p.y);
        }
        // The body is h - vOffset high, so body and tip together fill the height; their union is
        // outlined as one shape, with no line between body and tip.
        Area shape = new Area(new RoundRectangle2D.Float(0, bodyY, w, h - vOffset, arcWidth, arcHeight));
        shape.add(new Area(pointer));
        g2.setColor(fillColor);
        g2.fill(shape);
        g2.setColor(borderColor);
        // Drawn after the fill, so the border lies on top of it.
        g2.draw(shape);
    }
}
