/*
 * Runs the TV side of the Outsider game: it passes phone input into OutsiderGame, builds each
 * player's state message through GameWire, and draws the TV page from the game's current phase.
 * show() builds the views once and keeps them in fields, and render() only fills, hides and
 * rebuilds them, so show() must run first. render() then reads the phase, redraws the banner, the
 * player tiles and the status line, and on fresh renders restarts the countdown and plays a cue.
 * The asking field carries one bit between renders so that focus moves to Next only when the ask
 * step begins.
 */
package com.lanlanex.tv.games;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlanex.tv.ui.Ui;

/**
 * Outsider: the word is shown on the phones of all but one; the votes happen
 * on the phones. The TV shows who asks whom, the players' tiles and the
 * results of each word.
 */
final class OutsiderStage extends Stage {

  /**
   * Holds every rule and all game state; this class only reads it and forwards input and clock
   * times to it.
   */
  private final OutsiderGame game;

  private View bar;
  private TextView title;
  private TextView sub;
  private TextView status;
  private LinearLayout pair;
  private TextView from;
  private TextView to;
  private LinearLayout tiles;
  private LinearLayout nextRow;
  private View next;
  private GamesActivity.Top top;
  /**
   * True if the previous render was in the ASK phase, so render() can spot the moment the ask step
   * begins.
   */
  private boolean asking;

  OutsiderStage(GamesActivity host, OutsiderGame game) {
    super(host);
    this.game = game;
  }

  @Override
  boolean over() {
    return game.phase() == OutsiderGame.Phase.OVER;
  }

  @Override
  boolean tick(long now) {
    return game.tick(now);
  }

  /**
   * A 'b' press means different things by phase: in SHOW it goes to game.ready, and in any other
   * phase to game.done. 'v' and 'a' pass the chosen place to vote and guess. Unknown kinds return
   * false, and the game's own boolean result is otherwise handed straight back.
   */
  @Override
  boolean message(int id, GameWire.In in, long now) {
    if (in.kind == 'b') {
      return game.phase() == OutsiderGame.Phase.SHOW
          ? game.ready(id, now)
          : game.done(id, now);
    }
    if (in.kind == 'v') return game.vote(id, in.place, now);
    if (in.kind == 'a') return game.guess(id, in.place, now);
    return false;
  }

  /**
   * Built for one recipient at a time, so each phone's message can differ from the others'.
   */
  @Override
  String state(int toWhom, long now) {
    return GameWire.outsider(game, host.party, toWhom, now);
  }

  /**
   * Cuts off at the given number of lines and ends with an ellipsis, so long text never grows the
   * fixed-height cards.
   */
  private TextView centred(float sp, int colour, int lines) {
    TextView l = host.text("", sp, colour);
    l.setGravity(Gravity.CENTER);
    l.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    l.setMaxLines(lines);
    l.setEllipsize(TextUtils.TruncateAt.END);
    return l;
  }

  /** A name as a small pill of the player's colour — two of them appear on the
   * asking screen. */
  private TextView nameTag() {
    // The background is left unset here; render() paints it in the asker's or asked player's
    // colour.
    TextView t = host.text("", 30f, 0xFFFFFFFF);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setSingleLine(true);
    t.setEllipsize(TextUtils.TruncateAt.END);
    t.setMaxWidth(host.dp(240));
    t.setPadding(host.dp(22), host.dp(6), host.dp(22), host.dp(8));
    return t;
  }

  /**
   * Must run before render(): render() returns early while title is still null.
   */
  @Override
  void show(LinearLayout stage) {
    top = host.top(stage);

    // The title (or the asker/asked pair) above the caption, on one card.
    LinearLayout banner = new LinearLayout(host);
    banner.setOrientation(LinearLayout.VERTICAL);
    banner.setGravity(Gravity.CENTER);
    banner.setBackground(Ui.roundRect(Ui.withAlpha(host.theme.surface, 0xCD), host.dp(20)));
    banner.setPadding(host.dp(28), host.dp(10), host.dp(28), host.dp(12));
    title = centred(38f, host.theme.text, 2);
    // Breathing room between two lines of the title.
    title.setLineSpacing(host.dp(4), 1.0f);
    banner.addView(title);
    pair = new LinearLayout(host);
    pair.setOrientation(LinearLayout.HORIZONTAL);
    pair.setGravity(Gravity.CENTER);
    from = nameTag();
    to = nameTag();
    TextView asks = host.text(host.arabic ? "سؤال من" : "A question from", 28f, host.theme.text);
    TextView toward = host.text(host.arabic ? "إلى" : "to", 28f, host.theme.text);
    int gap = host.dp(14);
    asks.setPaddingRelative(0, 0, gap, 0);
    toward.setPaddingRelative(gap, 0, gap, 0);
    pair.addView(asks);
    pair.addView(from);
    pair.addView(toward);
    pair.addView(to);
    // Wrap-content width lets the banner's centre gravity keep the sentence centred, whatever the
    // length of the names.
    banner.addView(pair, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    sub = centred(19f, host.theme.textDim, 2);
    sub.setLineSpacing(host.dp(2), 1.0f);
    sub.setPadding(0, host.dp(10), 0, 0);
    banner.addView(sub);
    // Fixed 180dp height, so swapping between the title and the pair, or between one and two
    // lines, never moves the tiles below.
    LinearLayout.LayoutParams bannerP = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, host.dp(180));
    bannerP.topMargin = host.dp(16);
    stage.addView(banner, bannerP);

    // A FrameLayout: while the question is asked, the tiles are only hidden
    // and the Next row is shown in their place, so nothing on the page reflows.
    FrameLayout body = new FrameLayout(host);
    body.setClipChildren(false);

    tiles = new LinearLayout(host);
    tiles.setOrientation(LinearLayout.HORIZONTAL);
    tiles.setGravity(Gravity.CENTER);
    tiles.setClipChildren(false);
    body.addView(tiles, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // The one asking presses Next on the phone, or on the TV's remote.
    nextRow = new LinearLayout(host);
    nextRow.setOrientation(LinearLayout.VERTICAL);
    nextRow.setGravity(Gravity.CENTER);
    next = host.button(host.arabic ? "التالي" : "Next", true, new Runnable() {
      @Override public void run() {
        // Uses the same skip path as a phone press; host.moved() is called only when the game
        // accepts the skip.
        if (game.skip(System.currentTimeMillis())) host.moved();
      }
    });
    nextRow.addView(next, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView nextHint = centred(15f, host.theme.textDim, 1);
    Ui.put(nextHint, host.arabic
        ? "بعد السؤال وجوابه: يضغط السائل «التالي» من جواله، أو من ريموت التلفزيون"
        : "After the question and its answer: the one asking presses Next on the phone, or on the TV's remote");
    nextHint.setPadding(0, host.dp(12), 0, 0);
    nextRow.addView(nextHint);
    body.addView(nextRow, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Fixed 150dp height; it matches the outsider's 150dp tile, the tallest tile drawn.
    LinearLayout.LayoutParams bodyP = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, host.dp(150));
    bodyP.topMargin = host.dp(16);
    stage.addView(body, bodyP);

    status = host.status(stage);
    bar = host.countdown(stage);
  }

  @Override
  void render(boolean fresh) {
    OutsiderGame.Phase phase = game.phase();
    // A null title means show() has not built the views yet, and in OVER nothing is redrawn.
    if (phase == OutsiderGame.Phase.OVER || title == null) return;

    boolean arabic = host.arabic;
    // From REVEAL on, the TV may name the outsider; before that, reveal stays null.
    boolean revealed = phase == OutsiderGame.Phase.REVEAL
        || phase == OutsiderGame.Phase.GUESS || phase == OutsiderGame.Phase.RESULT;
    Party.Player reveal = revealed ? host.party.of(game.outsider()) : null;
    String who = GamesActivity.name(reveal);

    Ui.put(top.head, arabic
        ? "الكلمة " + game.number() + " من " + game.total()
        : "Word " + game.number() + " of " + game.total());
    host.fillChips(top.chips, true, revealed ? game.outsider() : 0);

    boolean asking = phase == OutsiderGame.Phase.ASK;
    title.setVisibility(asking ? View.GONE : View.VISIBLE);
    pair.setVisibility(asking ? View.VISIBLE : View.GONE);
    tiles.setVisibility(asking ? View.INVISIBLE : View.VISIBLE);
    nextRow.setVisibility(asking ? View.VISIBLE : View.GONE);
    // Posted so the focus request runs after the visibility changes above take effect. It runs
    // only on entering ASK, so focus is not pulled back on every later render.
    if (asking && !this.asking) next.post(new Runnable() {
      @Override public void run() { next.requestFocus(); }
    });
    this.asking = asking;

    // votes counts present players who are ready or have voted; here counts present players in the
    // game. Example: 5 playing, 4 present, 3 confirmed with one of them absent gives "2 of 4
    // ready".
    int votes = 0;
    int here = 0;
    StringBuilder earned = new StringBuilder();
    // The tiles are rebuilt from scratch on every render.
    tiles.removeAllViews();
    for (Party.Player p : host.party.players()) {
      if (!game.playing(p.id)) continue;
      if (p.here) here++;
      // Ready means confirmed during SHOW and voted during VOTE; in every other phase it is false.
      boolean ready = phase == OutsiderGame.Phase.SHOW ? game.confirmed(p.id)
          : phase == OutsiderGame.Phase.VOTE && game.voted(p.id);
      if (ready && p.here) votes++;
      // Builds a line such as "A +1  ·  B +2". The U+2066 and U+2069 marks isolate "+n" as
      // left-to-right text, so it keeps its order inside Arabic text.
      if (revealed && game.gained(p.id) > 0) {
        earned.append(earned.length() > 0 ? "  ·  " : "").append(GamesActivity.name(p))
            .append(" \u2066+").append(game.gained(p.id)).append('\u2069');
      }
      // Counting and scores are done before this skip, so the status line stays correct while the
      // tiles are hidden.
      if (asking) continue; // the board is covered by the question

      boolean caught = revealed && p.id == game.outsider();
      LinearLayout tile = new LinearLayout(host);
      tile.setOrientation(LinearLayout.VERTICAL);
      tile.setGravity(Gravity.CENTER);
      float corners = host.dp(20);
      tile.setBackground(caught
          ? Ui.roundStroke(p.colour, 0xFFFFFFFF, host.dp(3), corners)
          : Ui.roundRect(p.colour, corners));
      // After the reveal every tile but the outsider's is dimmed to 0.55. Before it, only absent
      // players are dimmed, to 0.4.
      tile.setAlpha(revealed && !caught ? 0.55f : (p.here ? 1f : 0.4f));

      // Before the reveal a tile shows only whether the player is ready or has
      // voted, never the vote itself.
      String mark = revealed ? String.valueOf(game.votes(p.id))
          : phase == OutsiderGame.Phase.READY ? "" : ready ? "✓" : "…";
      TextView n = host.text(mark, revealed ? 44f : 30f, 0xFFFFFFFF);
      n.setTypeface(Typeface.DEFAULT_BOLD);
      n.setGravity(Gravity.CENTER);
      n.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      // In READY the mark is empty, so the tile shows only the name.
      if (!mark.isEmpty()) tile.addView(n);
      // The font shrinks when the party has more than 4 players, counting members who are not in
      // this game too.
      TextView name = host.text(p.name, host.party.players().size() > 4 ? 16f : 19f, 0xFFFFFFFF);
      name.setTypeface(Typeface.DEFAULT_BOLD);
      name.setSingleLine(true);
      name.setEllipsize(TextUtils.TruncateAt.END);
      name.setGravity(Gravity.CENTER);
      name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      name.setPadding(host.dp(6), 0, host.dp(6), 0);
      tile.addView(name);
      if (caught) {
        TextView tag = host.text(arabic ? "الدخيل" : "The outsider", 14f, 0xFFFFFFFF);
        tag.setGravity(Gravity.CENTER);
        tag.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tile.addView(tag);
      }

      // The outsider's tile, once revealed, is taller than the rest.
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
          0, caught ? host.dp(150) : host.dp(128), 1);
      tp.setMarginStart(host.dp(7));
      tp.setMarginEnd(host.dp(7));
      tiles.addView(tile, tp);
    }

    String headline = "";
    int accent = host.theme.text;
    int good = host.theme.text;
    // Stays -1 unless a phase below sets a cue for host.sound.
    int cue = -1;
    String caption;
    String statusText;
    String topic = arabic ? "الموضوع: " + game.category()
        : "The topic: " + game.category();

    switch (phase) {
      case READY:
        headline = arabic ? "خبّوا جوالاتكم!" : "Hide your phones!";
        accent = host.theme.accent;
        statusText = arabic
            ? "كلكم ستعرفون الكلمة إلا واحداً: الدخيل"
            : "All of you will know the word but one: the outsider";
        caption = arabic
            ? "بعد لحظات تظهر الكلمة على جوال كل لاعب. لا تدعوا أحداً يرى شاشتكم."
            : "In a moment the word shows on every player's phone. Let nobody see your screen.";
        break;
      case SHOW:
        headline = arabic ? "الكلمة الآن على جوالاتكم" : "The word is on your phones now";
        caption = arabic
            ? "واحد منكم لا يعرفها. احفظوا الكلمة ثم اضغطوا «تمام»."
            : "One of you does not know it. Remember the word, then press OK.";
        // "votes of here" reads as how many present players have confirmed the word.
        statusText = topic + (arabic ? "  ·  جاهز " + votes + " من " + here
            : "  ·  " + votes + " of " + here + " ready");
        cue = 3;
        break;
      case ASK: {
        Party.Player asker = host.party.of(game.asker());
        Party.Player asked = host.party.of(game.asked());
        Ui.put(from, asker == null ? "" : asker.name);
        Ui.put(to, asked == null ? "" : asked.name);
        from.setBackground(Ui.roundRect(
            asker == null ? host.theme.surface : asker.colour, host.dp(26)));
        to.setBackground(Ui.roundRect(
            asked == null ? host.theme.surface : asked.colour, host.dp(26)));
        caption = arabic
            ? "اسألوا عن الكلمة بلا أن تكشفوها: الدخيل يحاول أن يعرفها من أجوبتكم."
            : "Ask about the word without giving it away: the outsider tries to learn it from your answers.";
        statusText = (arabic
            ? "الجولة " + game.round() + " من " + game.rounds() + "  ·  السؤال " + game.question() + " من " + game.questions()
            : "Round " + game.round() + " of " + game.rounds() + "  ·  Question " + game.question() + " of " + game.questions())
            + "  ·  " + topic;
        cue = 0;
        break;
      }
      case VOTE:
        headline = arabic ? "ها، عرفتوا مين الدخيل؟" : "So, who is the outsider?";
        accent = host.theme.accent;
        caption = arabic
            ? "كل واحد يصوّت من جواله، ولا أحد يرى تصويت غيره."
            : "Everyone votes on their phone; nobody sees another's vote.";
        statusText = arabic ? "صوّت " + votes + " من " + here : votes + " of " + here + " voted";
        cue = 3;
        break;
      case REVEAL:
        headline = arabic ? "الدخيل: " + who : "The outsider: " + who;
        // The outsider's colour is mixed 35% toward white to make the headline accent; if no
        // player is found, the plain text colour is used.
        accent = reveal == null ? host.theme.text : Ui.mix(reveal.colour, 0xFFFFFFFF, 0.35f);
        caption = game.caught()
            ? (arabic ? "كشفته الأغلبية!" : "Most of you found them out!")
            : (arabic ? "نجا من التصويت! له نقطتان." : "The vote missed them! Two points for the outsider.");
        // Lists the points earned, or says nobody scored. The line turns green only when the list
        // is not empty.
        statusText = earned.length() > 0 ? earned.toString()
            : (arabic ? "لم يكسب أحد نقاطاً" : "Nobody took a point");
        good = earned.length() > 0 ? 0xFF2FB36D : good;
        cue = game.caught() ? 1 : 2;
        break;
      case GUESS: {
        headline = arabic ? "فرصة الدخيل: ما الكلمة؟" : "The outsider's chance: what is the word?";
        StringBuilder opts = new StringBuilder();
        // Joins the options the outsider picks from, in index order, as the caption.
        for (int i = 0; i < game.options(); i++) {
          opts.append(i > 0 ? "  ·  " : "").append(game.option(i));
        }
        caption = opts.toString();
        statusText = arabic
            ? "الدخيل يختار من جواله. إن عرفها كسب نقطتين"
            : "The outsider chooses on the phone. Two points for the right word";
        break;
      }
      // Reached in RESULT; OVER never gets here because of the early return. The checks run in
      // order: the outsider left, then no guess (guess() below 0), then a right guess, else a
      // wrong one. This keeps option(guess()) to non-negative indexes.
      default:
        headline = arabic ? "الكلمة: " + game.word() : "The word: " + game.word();
        if (game.left()) {
          caption = arabic
              ? "غادر الدخيل قبل التصويت: لا نقاط في هذه الكلمة."
              : "The outsider left before the vote: no points for this word.";
        } else if (game.guess() < 0) {
          caption = arabic ? "لم يخمّنها الدخيل." : "The outsider did not guess it.";
        } else if (game.guessedRight()) {
          caption = arabic ? "عرفها الدخيل ✓ له نقطتان." : "The outsider knew it ✓ Two points.";
        } else {
          caption = arabic
              ? "أخطأ الدخيل: قال «" + game.option(game.guess()) + "»."
              : "The outsider missed: said \"" + game.option(game.guess()) + "\".";
        }
        statusText = earned.length() > 0 ? earned.toString()
            : (arabic ? "لم يكسب أحد نقاطاً" : "Nobody took a point");
        good = earned.length() > 0 ? 0xFF2FB36D : good;
        // A cue plays here only for a right guess; otherwise it stays -1.
        cue = game.guessedRight() ? 4 : -1;
        accent = 0xFF2FB36D;
        break;
    }

    Ui.put(title, headline);
    title.setTextColor(accent);
    Ui.put(sub, caption);
    Ui.put(status, statusText);
    status.setTextColor(good);
    // Only fresh renders restart the countdown and play a sound. The key joins phase, word number
    // and question, so each step of each word has its own key.
    if (fresh) {
      host.run(bar, game.deadline());
      host.sound(phase + ":" + game.number() + ":" + game.question(), cue);
    }
  }
}
