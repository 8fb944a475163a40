/*
 * Runs the screen for the drawing memory game. It passes player phone messages to MemoryGame,
 * collects the drawer's strokes into ten Board views, and repaints a 2 by 5 grid, header and
 * status line from the game's state. show must run before message or render can touch the boards;
 * until then boards[0] is null and both skip that work. render is called repeatedly and compares
 * against roundShown and grown, so wiping and the zoom animation happen once per change rather
 * than on every call.
 */
package com.lanlanex.tv.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawing memory stage. The reader reads each word aloud; the
 * drawer draws it, fast, on their own phone. Afterwards the reader picks
 * drawings by their number and the drawer names the word in each one.
 */
final class MemoryStage extends Stage
{
    private final MemoryGame game;

    /**
     * Cells, number badges and word labels are indexed 0 to 9, matching boards and the game's word
     * index; badge text is index + 1.
     */
    private final FrameLayout[] cells = new FrameLayout[10];
    private final TextView[] numbers = new TextView[10];
    private final TextView[] labels = new TextView[10];
    private GamesActivity.Top top;
    private TextView roles;
    private TextView status;
    private View bar;
    /**
     * Last round whose boards were wiped; -1 makes the first render wipe.
     */
    private int roundShown = -1;
    /**
     * Index of the cell currently zoomed, or -1 for none.
     */
    private int grown = -1;

    MemoryStage(GamesActivity host, MemoryGame game)
    {
        super(host);
        this.game = game;
    }

    @Override boolean over()
    {
        return game.phase() == MemoryGame.Phase.OVER;
    }

    @Override boolean tick(long now)
    {
        return game.tick(now);
    }

    @Override boolean message(int seat, GameWire.In in, long now)
    {
        // Kind 'g' picks a drawing, 'a' answers a judgement and 'b' advances; each returns the
        // game's own result.
        if (in.kind == 'g') return game.pick(seat, in.place, now);
        if (in.kind == 'a')
        {
            // Place 0 passes true to judge and place 1 passes false; larger places are dropped
            // without calling judge.
            return in.place <= 1 && game.judge(seat, in.place == 0, now);
        }
        if (in.kind == 'b') return game.next(seat, now);
        // Stroke messages are accepted only from the drawer during WORD, after show has built the
        // boards, and go to the board of the current word.
        if (seat == game.drawer() && game.phase() == MemoryGame.Phase.WORD
                && boards[0] != null)
        {
            Board board = boards[game.at()];
            if (in.kind == 'm') board.moveTo(in.points[0], in.points[1]);
            else if (in.kind == 'l') board.lineTo(in.points);
            else if (in.kind == 'c') board.wipe();
        }
        // Stroke handling always returns false here; the board repaints itself through invalidate.
        return false;
    }

    @Override String state(int seat, long now)
    {
        return GameWire.memory(game, host.party, seat, now);
    }

    @Override void show(LinearLayout stage)
    {
        // Builds the layout top to bottom: header, roles line, the 2 by 5 grid, a spacer, then
        // status and countdown bar.
        top = host.top(stage);
        roles = host.text("", 22, host.theme.text);
        roles.setTypeface(Typeface.DEFAULT_BOLD);
        roles.setSingleLine(true);
        roles.setPadding(0, host.dp(10), 0, host.dp(6));
        stage.addView(roles);

        LinearLayout grid = new LinearLayout(host);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Clipping is off on the grid, rows and cells so a cell scaled to 1.32 in render can draw
        // past its row's bounds.
        grid.setClipChildren(false);
        int columns = 5;
        for (int row = 0; row < 2; row++)
        {
            LinearLayout line = new LinearLayout(host);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setClipChildren(false);
            for (int col = 0; col < columns; col++)
            {
                // Row-major order: row 1, column 2 gives index 7, shown as badge 8.
                int index = row * columns + col;
                FrameLayout cell = new FrameLayout(host);
                cell.setClipChildren(false);
                cell.setBackground(Ui.roundStroke(0xFF11161B,
                        Ui.withAlpha(host.theme.text, 50), host.dp(2), host.dp(12)));
                int pad = host.dp(4);
                cell.setPadding(pad, pad, pad, pad);
                boards[index] = new Board(host);
                cell.addView(boards[index], new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                numbers[index] = host.text(String.valueOf(index + 1), 15, Color.WHITE);
                numbers[index].setTypeface(Typeface.DEFAULT_BOLD);
                numbers[index].setGravity(Gravity.CENTER);
                numbers[index].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                cell.addView(numbers[index], new FrameLayout.LayoutParams(
                        host.dp(28), host.dp(28), Gravity.TOP | Gravity.START));
                labels[index] = host.text("", 14, Color.WHITE);
                labels[index].setTypeface(Typeface.DEFAULT_BOLD);
                labels[index].setSingleLine(true);
                labels[index].setEllipsize(TextUtils.TruncateAt.END);
                labels[index].setGravity(Gravity.CENTER);
                labels[index].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                labels[index].setPadding(host.dp(6), host.dp(2), host.dp(6), host.dp(3));
                cell.addView(labels[index], new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                cells[index] = cell;
                // Zero width with weight 1 splits each row into five equal cells.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                        host.dp(124), 1);
                if (col > 0) lp.setMarginStart(host.dp(12));
                line.addView(cell, lp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (row > 0) lp.topMargin = host.dp(14);
            grid.addView(line, lp);
        }
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        gridLp.topMargin = host.dp(6);
        stage.addView(grid, gridLp);
        // A weight-1 spacer takes the leftover height, pushing the status line and countdown bar
        // to the bottom.
        stage.addView(new View(host), new LinearLayout.LayoutParams(
                1, 0, 1));
        status = host.status(stage);
        bar = host.countdown(stage);
    }

    /**
     * Created in show and all null until then, which render and message check through boards[0].
     */
    private final Board[] boards = new Board[10];

    @Override void render(boolean exact)
    {
        MemoryGame.Phase phase = game.phase();
        if (phase == MemoryGame.Phase.OVER || boards[0] == null) return;
        boolean ar = host.arabic;
        Party.Player reader = host.party.of(game.reader());
        Party.Player drawer = host.party.of(game.drawer());
        String readerName = GamesActivity.name(reader);
        String drawerName = GamesActivity.name(drawer);

        // A new round clears all ten drawings once.
        if (roundShown != game.round())
        {
            roundShown = game.round();
            for (Board board : boards) board.wipe();
        }
        boolean live = phase == MemoryGame.Phase.READY || phase == MemoryGame.Phase.WORD;
        // The word position is added only during WORD, shown 1-based as at + 1.
        String progress = ar ? "الجولة " + game.round() + " من " + game.rounds()
                : "Round " + game.round() + " of " + game.rounds();
        if (phase == MemoryGame.Phase.WORD)
            progress += ar ? " · الكلمة " + (game.at() + 1) + " من " + game.count()
                    : " · word " + (game.at() + 1) + " of " + game.count();
        Ui.put(top.head, progress);
        host.fillChips(top.chips, true, game.drawer());
        Ui.put(roles, ar ? readerName + " يقرأ الكلمات  ·  " + drawerName + " يرسم"
                : readerName + " reads the words  ·  " + drawerName + " draws");

        float radius = host.dp(12);
        int chosen = game.asked();
        // Only in JUDGE is the asked drawing highlighted; elsewhere lit is -1.
        int lit = phase == MemoryGame.Phase.JUDGE ? chosen : -1;
        for (int index = 0; index < 10; index++)
        {
            boolean active = phase == MemoryGame.Phase.WORD && index == game.at();
            int mark = game.mark(index);
            numbers[index].setBackground(Ui.circle(
                    active || index == lit ? host.theme.accent : Ui.withAlpha(0xFF000000, 150)));
            numbers[index].setTextColor(active || index == lit ? host.theme.bg
                    : Color.WHITE);
            // Labels appear once a drawing has a mark, or for every drawing in DONE; the mark's
            // sign picks the tick or cross and the background colour.
            boolean showName = mark != 0 || phase == MemoryGame.Phase.DONE;
            labels[index].setVisibility(showName ? View.VISIBLE : View.INVISIBLE);
            if (showName)
            {
                Ui.put(labels[index], game.word(index)
                        + (mark > 0 ? "  ✓" : mark < 0 ? "  ✗" : ""));
                labels[index].setBackground(Ui.roundRect(mark > 0 ? 0xFF2FB36D
                        : mark < 0 ? 0xFFD9534F : Ui.withAlpha(0xFF000000, 170),
                        host.dp(8)));
            }
            cells[index].setBackground(Ui.roundStroke(0xFF11161B,
                    active || index == lit ? host.theme.accent
                            : Ui.withAlpha(host.theme.text, 50),
                    host.dp(active || index == lit ? 3 : 2), radius));
            // A cell is dimmed only during WORD for words not yet reached: with at equal to 3,
            // indices 4 to 9 show at 0.45 alpha.
            cells[index].setAlpha(!live || active
                    || phase != MemoryGame.Phase.WORD || index <= game.at() ? 1f : 0.45f);
        }
        // Animating only when lit changes keeps repeated renders from restarting the zoom; the old
        // cell shrinks back as the new one grows.
        if (lit != grown)
        {
            if (grown >= 0) cells[grown].animate().scaleX(1f).scaleY(1f)
                    .translationZ(0).setDuration(220).start();
            if (lit >= 0) cells[lit].animate().scaleX(1.32f).scaleY(1.32f)
                    .translationZ(host.dp(12)).setDuration(260).start();
            grown = lit;
        }

        String text;
        // cue stays -1 in JUDGE; the other phases pick 0 to 3 from the phase and the asked
        // drawing's mark.
        int cue = -1;
        switch (phase)
        {
            case READY:
                text = ar ? readerName + " يقرأ كل كلمة من جواله بصوت عالٍ، و"
                        + drawerName + " يرسمها بسرعة على جواله"
                        : readerName + " reads each word aloud off the phone; "
                        + drawerName + " draws it fast on theirs";
                cue = 0;
                break;
            case WORD:
                text = ar ? "ارسم بسرعة! الكلمة التالية بعد لحظات"
                        : "Draw fast! The next word comes in a moment";
                cue = 0;
                break;
            case ASK:
                String verdict = chosen >= 0 ? game.mark(chosen) > 0
                        ? (ar ? "تذكّرها ✓ · " : "Remembered ✓ · ")
                        : (ar ? "لم يتذكّرها ✗ · " : "Not this one ✗ · ") : "";
                text = verdict + (ar
                        ? readerName + " يختار رقم رسمة من جواله"
                        : readerName + " picks a drawing by its number");
                // No drawing asked yet gives 3; a positive mark gives 1, otherwise 2.
                cue = chosen < 0 ? 3 : game.mark(chosen) > 0 ? 1 : 2;
                break;
            case JUDGE:
                text = ar ? drawerName + ": ما الكلمة في الرسمة رقم " + (chosen + 1) + "؟"
                        : drawerName + ": what is the word in drawing " + (chosen + 1) + "?";
                break;
            default:
                text = ar ? drawerName + " تذكّر " + game.remembered() + " من " + game.count()
                        : drawerName + " remembered " + game.remembered() + " of " + game.count();
                cue = game.remembered() > 0 ? 1 : 2;
                break;
        }
        Ui.put(status, text);
        // The countdown and sound are touched only when exact is set; the sound key changes
        // whenever phase, round, current word or asked drawing does.
        if (exact)
        {
            host.run(bar, game.deadline());
            host.sound(phase + ":" + game.round() + ":" + game.at() + ":"
                    + game.asked(), cue);
        }
    }

    /** One drawing area showing the drawer's lines. */
    static final class Board extends View
    {
        private static final int INK = 0xFFF6F3ED;
        /**
         * Caps the total points across all runs; the check comes before adding, so one lineTo
         * batch can carry the count past the cap.
         */
        private static final int MAX_POINTS = 6000;

        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Each run is one stroke stored as flat x,y pairs; sizes holds how many ints of the
         * matching run are used, so arrays can keep spare room.
         */
        private final List<int[]> runs = new ArrayList<>();
        private final List<Integer> sizes = new ArrayList<>();
        private int points;

        Board(Context context)
        {
            super(context);
            ink.setColor(INK);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);
        }

        void wipe()
        {
            runs.clear();
            sizes.clear();
            points = 0;
            invalidate();
        }

        void moveTo(int x, int y)
        {
            if (points >= MAX_POINTS) return;
            // A stroke starts with room for 32 points, with its first pair already counted.
            int[] run = new int[64];
            run[0] = x;
            run[1] = y;
            runs.add(run);
            sizes.add(2);
            points++;
            invalidate();
        }

        void lineTo(int[] flat)
        {
            // A lineTo before any moveTo has no stroke to extend and is ignored.
            if (runs.isEmpty() || points >= MAX_POINTS) return;
            int index = runs.size() - 1;
            int[] run = runs.get(index);
            int used = sizes.get(index);
            // Growth at least doubles: length 64 with 60 used and 10 new ints becomes max(128, 70)
            // = 128.
            if (flat.length + used > run.length)
            {
                int[] grown = new int[Math.max(run.length * 2, flat.length + used)];
                System.arraycopy(run, 0, grown, 0, used);
                runs.set(index, grown);
                run = grown;
            }
            System.arraycopy(flat, 0, run, used, flat.length);
            sizes.set(index, used + flat.length);
            points += flat.length / 2;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas)
        {
            float w = getWidth(), h = getHeight();
            // Points arrive on a 0 to 1000 grid in both axes and scale to the view: in a 500 px
            // wide board, x = 400 lands at 200 px.
            float sx = w / 1000f, sy = h / 1000f;
            // Stroke width follows board width, so 450 px gives 5 px, with a 2.5 px floor.
            ink.setStrokeWidth(Math.max(2.5f, w / 90f));
            // The path is rebuilt from every run on each draw.
            path.rewind();
            for (int r = 0; r < runs.size(); r++)
            {
                int[] run = runs.get(r);
                int used = sizes.get(r);
                path.moveTo(run[0] * sx, run[1] * sy);
                // A lone starting point gets a 0.1 px segment so the round cap draws it as a dot.
                if (used == 2) path.lineTo(run[0] * sx + 0.1f, run[1] * sy);
                for (int i = 2; i + 1 < used; i += 2)
                    path.lineTo(run[i] * sx, run[i + 1] * sy);
            }
            canvas.drawPath(path, ink);
        }
    }
}
