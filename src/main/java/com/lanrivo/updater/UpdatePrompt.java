/*
 * Shows the Swing windows of the update flow: a modal prompt with the two versions and a
 * changelog, an error box, and a non-modal download progress window. Each entry point builds its
 * window through runAndWait, so the work runs on the event dispatch thread while the caller blocks
 * until it has been built and, for the modal windows, closed by the user. Results come back
 * through one-element arrays written inside the lambdas. A Progress returned by progress() can be
 * updated from any thread through invokeLater, and the caller must close it.
 */
package com.lanrivo.updater;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

final class UpdatePrompt {
    private UpdatePrompt() {
    }

    static boolean confirm(String current, String latest, List<String> changelog) {
        // A one-element array, because the lambda cannot assign a local; it stays false when the
        // user skips or when runAndWait swallows a failure.
        boolean[] result = { false };
        runAndWait(() -> {
            try {
                // Tries the system look and feel; any failure is ignored and the current look and
                // feel stays.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Throwable ignored) {
            }
            JDialog dialog = new JDialog();
            dialog.setTitle("客户端更新");
            // A modal dialog makes setVisible(true) at the end block until dispose, so confirm
            // returns only after a button is pressed.
            dialog.setModal(true);
            // The window's close button does nothing, so only the two buttons can end the dialog.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            JPanel body = new JPanel(new BorderLayout(8, 8));
            body.setBorder(BorderFactory.createEmptyBorder(14, 16, 12, 16));

            JPanel info = new JPanel(new GridLayout(2, 1, 2, 2));
            // A null or empty current version is shown as R0.0.0, the same default that
            // UpdateState uses.
            JLabel currentLabel = new JLabel("当前客户端版本：" + (current == null || current.isEmpty() ? "R0.0.0" : current));
            JLabel latestLabel = new JLabel("最新版本：" + latest);
            // The latest-version label gets a bold font one point larger than the default label
            // font.
            Font font = currentLabel.getFont().deriveFont(Font.BOLD, currentLabel.getFont().getSize2D() + 1f);
            latestLabel.setFont(font);
            info.add(currentLabel);
            info.add(latestLabel);
            body.add(info, BorderLayout.NORTH);

            JTextArea log = new JTextArea(10, 46);
            log.setEditable(false);
            log.setLineWrap(true);
            log.setWrapStyleWord(true);
            StringBuilder text = new StringBuilder();
            // Each changelog entry goes on its own line, and the list must not be null.
            for (String item : changelog) {
                text.append(item).append('\n');
            }
            log.setText(text.toString());
            // Moving the caret to 0 keeps the scroll pane at the top of a long log.
            log.setCaretPosition(0);
            JScrollPane scroll = new JScrollPane(log);
            scroll.setBorder(BorderFactory.createTitledBorder("更新日志"));
            body.add(scroll, BorderLayout.CENTER);

            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            JButton update = new JButton("立即更新");
            JButton skip = new JButton("跳过本次更新");
            update.addActionListener(event -> {
                result[0] = true;
                dialog.dispose();
            });
            skip.addActionListener(event -> dialog.dispose());
            // skip is added first, so in the right-aligned row the update button ends up
            // rightmost.
            actions.add(skip);
            actions.add(update);
            body.add(actions, BorderLayout.SOUTH);

            dialog.setContentPane(body);
            dialog.pack();
            dialog.setMinimumSize(new Dimension(520, 380));
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        });
        return result[0];
    }

    static void error(String message) {
        runAndWait(() -> JOptionPane.showMessageDialog(null, message, "客户端更新失败",
                JOptionPane.ERROR_MESSAGE));
    }

    static Progress progress(String title, long total) {
        Progress[] holder = new Progress[1];
        runAndWait(() -> {
            JDialog dialog = new JDialog();
            dialog.setTitle(title);
            // Non-modal, so setVisible returns at once and holder[0] is filled in the same task;
            // progress() returns null only if runAndWait swallowed an exception.
            dialog.setModal(false);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            JProgressBar bar = new JProgressBar(0, 100);
            bar.setStringPainted(true);
            bar.setPreferredSize(new Dimension(420, 24));
            // With a known total, the bar counts in tenths of a percent; otherwise it is
            // indeterminate, and update() leaves it untouched.
            if (total > 0) {
                bar.setMaximum(1000);
            } else {
                bar.setIndeterminate(true);
            }
            JPanel body = new JPanel(new BorderLayout());
            body.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
            body.add(new JLabel("正在下载并校验更新包，请稍候..."), BorderLayout.NORTH);
            body.add(bar, BorderLayout.CENTER);
            dialog.setContentPane(body);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            holder[0] = new Progress(dialog, bar, total);
        });
        return holder[0];
    }

    static final class Progress {
        private final JDialog dialog;
        private final JProgressBar bar;
        private final long total;

        private Progress(JDialog dialog, JProgressBar bar, long total) {
            this.dialog = dialog;
            this.bar = bar;
            this.total = total;
        }

        void update(long done) {
            SwingUtilities.invokeLater(() -> {
                if (total > 0) {
                    // For example, 524,288 bytes done of 2,000,000 gives 262, shown as 26%; min
                    // keeps the value at 1000 if more bytes arrive than total.
                    int value = (int) Math.min(1000, done * 1000 / total);
                    bar.setValue(value);
                    bar.setString((value / 10) + "%");
                }
            });
        }

        void close() {
            // Dispose is queued on the event thread after any update() calls already queued.
            SwingUtilities.invokeLater(dialog::dispose);
        }
    }

    /**
     * Runs the task directly on the event thread, where invokeAndWait would throw; from other
     * threads it blocks until the task ends. Any exception or interrupt is swallowed, so callers
     * see their default results.
     */
    private static void runAndWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (Throwable ignored) {
        }
    }
}
