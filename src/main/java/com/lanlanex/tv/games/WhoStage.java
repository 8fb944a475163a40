package com.lanlanex.tv.games;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * "Who" on the shared screen: the question in a card, and the players under it. While the vote
 * runs only who has voted shows; on the reveal each player's votes are counted, the most named
 * are marked and the players who named them score.
 */
final class WhoStage extends Stage {
    private final WhoGame game;
    private GamesActivity.Top top;
    private TextView question, status;
    private LinearLayout names;
    private View bar;

    WhoStage(GamesActivity host, WhoGame game) { super(host); this.game = game; }

    @Override boolean over() { return game.phase() == WhoGame.Phase.OVER; }
    @Override boolean tick(long now) { return game.tick(now); }

    @Override boolean message(int id, GameWire.In m, long now) {
        return m.kind == GameWire.VOTE && game.vote(id, m.place, now);
    }

    @Override String state(int id, long now) { return GameWire.who(game, host.party, id, now); }

    @Override void show(LinearLayout root) {
        top = host.top(root);
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackground(Ui.roundRect(Ui.withAlpha(host.theme.surface, 205), host.dp(20)));
        card.setPadding(host.dp(28), host.dp(12), host.dp(28), host.dp(12));
        question = host.text("", 30, host.theme.text);
        question.setGravity(Gravity.CENTER);
        question.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        question.setMaxLines(2);
        question.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(question);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, host.dp(150));
        cp.topMargin = host.dp(16);
        root.addView(card, cp);
        names = new LinearLayout(host);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = host.dp(16);
        root.addView(names, np);
        status = host.status(root);
        bar = host.countdown(root);
    }

    @Override void render(boolean fresh) {
        WhoGame.Phase phase = game.phase();
        if (phase == WhoGame.Phase.OVER || question == null) return;
        boolean revealing = phase == WhoGame.Phase.REVEAL;
        Ui.put(top.head, host.arabic ? "السؤال " + game.number() + " من " + game.total()
                : "Question " + game.number() + " of " + game.total());
        host.fillChips(top.chips, true, 0);
        Ui.put(question, game.question());
        int voted = 0, players = 0;
        List<View> group = new ArrayList<>();
        for (Party.Player p : host.party.players()) {
            if (p.here) players++;
            if (p.here && game.voted(p.id)) voted++;
            String label = GamesActivity.name(p) + (revealing ? "  ·  " + game.votes(p.id)
                    : game.voted(p.id) ? "  ✓" : "");
            group.add(host.small(label, p.colour, revealing && game.top().contains(p.id), 150));
        }
        host.fillLines(names, group, 3);
        String text;
        int tone = -1;
        if (!revealing) {
            text = host.arabic ? "صوّتوا من جوالاتكم: من؟  ·  صوّت " + voted + " من " + players
                    : "Vote on your phones: who?  ·  " + voted + " of " + players + " voted";
        } else if (game.top().isEmpty()) {
            text = host.arabic ? "لم يتفق اثنان على أحد" : "No two named the same one";
            tone = GameSound.WRONG;
        } else {
            StringBuilder most = new StringBuilder();
            for (int id : game.top()) {
                if (most.length() > 0) most.append(host.arabic ? " و" : " and ");
                most.append(GamesActivity.name(host.party.of(id)));
            }
            text = (host.arabic ? "الأكثر اختياراً: " : "Most named: ") + most
                    + (host.arabic ? "  ·  من اختارهم يكسب نقطة" : "  ·  who named them scores a point");
            tone = GameSound.RIGHT;
        }
        Ui.put(status, text);
        if (fresh) { host.run(bar, game.deadline()); host.sound(phase + ":" + game.number(), tone); }
    }
}
