/*
 * Reads the on-screen touch control settings from the "sma3-options" shared preferences, supplies
 * the control names and help texts in three languages, and draws each control onto an Android
 * Canvas. Controls use the ids 0 to 6 in the same order as the text arrays: d-pad, A, B, L, R,
 * Select, Start. drawControl is the drawing entry point: it fills and outlines the button shape,
 * then draws either stroked letters (drawLabel and letter) or a symbol (drawSymbol). The helpers
 * line, path and dot take coordinates as fractions of a rectangle, so every glyph scales with the
 * control's bounds. The caller's Paint is changed during drawing and is left in FILL style on
 * return.
 */
package org.galdera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class TouchAppearance {

  /**
   * Style codes are stored under "touch-style", and opacity is a percentage stored under
   * "touch-opacity".
   */
  static final int CLASSIC = 0, SYMBOLS = 1;
  static final int MIN_OPACITY = 20, DEFAULT_OPACITY = 75;

  /**
   * Returns one of three translations, which callers always pass in the order Spanish, English,
   * Portuguese.
   */
  interface Words { String text(String es, String en, String pt); }

  private TouchAppearance() {}

  /**
   * SYMBOLS is returned when nothing is stored and also for any stored code other than CLASSIC.
   */
  static int style(Context c) {
    SharedPreferences p = c.getSharedPreferences("sma3-options", Context.MODE_PRIVATE);
    return p.getInt("touch-style", SYMBOLS) == CLASSIC ? CLASSIC : SYMBOLS;
  }

  /**
   * Clamps the stored percentage to 20..100, so a stored 5 reads as 20 and a stored 150 reads as
   * 100.
   */
  static int opacity(Context c) {
    SharedPreferences p = c.getSharedPreferences("sma3-options", Context.MODE_PRIVATE);
    return Math.max(MIN_OPACITY, Math.min(100,
        p.getInt("touch-opacity", DEFAULT_OPACITY)));
  }

  /**
   * The array index is the control id used by drawControl, from 0 (d-pad) to 6 (Start).
   */
  static String[] actionNames(Words w) {
    return new String[] {
      w.text("Cruceta · Mover", "D-pad · Move", "Direcional · Mover"),
      w.text("A · Saltar", "A · Jump", "A · Pular"),
      w.text("B · Lengua", "B · Tongue", "B · Língua"),
      w.text("L · Fijar mira", "L · Lock aim", "L · Fixar mira"),
      w.text("R · Huevo", "R · Egg", "R · Ovo"),
      w.text("Select · Estado", "Select · Status", "Select · Estado"),
      w.text("Start · Pausa", "Start · Pause", "Start · Pausa"),
    };
  }

  /**
   * Parallel to actionNames, so each control has the same index in both arrays.
   */
  static String[] descriptions(Words w) {
    return new String[] {
      w.text("Flechas: moverse. Abajo: agacharse o tragar; en el aire, pisotón.",
             "Arrows: move. Down: crouch or swallow; in mid-air, ground pound.",
             "Setas: mover. Baixo: agachar ou engolir; no ar, ataque ao chão."),
      w.text("Flecha hacia arriba: saltar. Mantener A permite aletear.",
             "Up arrow: jump. Hold A to flutter.",
             "Seta para cima: pular. Segure A para flutuar."),
      w.text("Lengua: comer o escupir. La acción depende de lo que Yoshi tenga en la boca.",
             "Tongue: eat or spit. The action depends on what Yoshi is holding in his mouth.",
             "Língua: comer ou cuspir. A ação depende do que Yoshi tem na boca."),
      w.text("Diana: fijar o liberar el cursor al apuntar un huevo.",
             "Target: lock or release the cursor while aiming an egg.",
             "Alvo: fixar ou liberar o cursor ao mirar um ovo."),
      w.text("Huevo: apuntar y lanzar según el estilo de lanzamiento del juego.",
             "Egg: aim and throw according to the game's throwing style.",
             "Ovo: mirar e lançar conforme o estilo de arremesso do jogo."),
      w.text("Lista: abrir la pantalla de estado.", "List: open the status screen.",
             "Lista: abrir a tela de estado."),
      w.text("Dos barras: pausar el juego.", "Two bars: pause the game.",
             "Duas barras: pausar o jogo."),
    };
  }

  /**
   * The id picks the shape: 0 is the plus-shaped d-pad, 1 and 2 are ovals, and 3 and up are
   * rounded rectangles with corner radius a quarter of the height.
   */
  static void drawControl(Canvas canvas, Paint paint, int id, RectF r,
      int style, int opacity) {
    // Re-clamps the opacity and converts the percentage to an alpha value with rounding: 75 gives
    // (19125+50)/100 = 191, 100 gives 255, and 20 gives 51.
    int alpha = (Math.max(MIN_OPACITY, Math.min(100, opacity)) * 255 + 50) / 100;
    paint.setStyle(Paint.Style.FILL);
    // A and B each get their own fill colour, and every other control shares a third.
    int base = id == 1 ? 0xb13141 : (id == 2 ? 0x2469ab : 0x14231b);
    paint.setColor((alpha << 24) | base);
    // The outline width is 2.9% of the shorter side but at least 1 pixel, so a 100x60 rectangle
    // gets 1.74.
    float stroke = Math.max(1f, Math.min(r.width(), r.height()) * 0.029f);
    if (id == 0) {
      drawDpad(canvas, paint, r, alpha, stroke);
      return;
    }

    // The fill is drawn before the stroke so that the light outline sits on top of it.
    if (id < 3) canvas.drawOval(r, paint);
    else canvas.drawRoundRect(r, r.height() * 0.25f, r.height() * 0.25f, paint);
    paint.setColor((alpha << 24) | 0xe2f2de);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(stroke);
    if (id < 3) canvas.drawOval(r, paint);
    else canvas.drawRoundRect(r, r.height() * 0.25f, r.height() * 0.25f, paint);

    // The glyph colour uses the same alpha and is drawn in the STROKE style set above, unless a
    // symbol switches it.
    paint.setColor((alpha << 24) | 0xffffff);
    if (style == CLASSIC) {
      String[] labels = {"", "A", "B", "L", "R", "SELECT", "START"};
      drawLabel(canvas, paint, labels[id], r);
    } else {
      drawSymbol(canvas, paint, id, r);
    }
    // Restores FILL, because symbol and label drawing leave the paint in other styles.
    paint.setStyle(Paint.Style.FILL);
  }

  private static void drawDpad(Canvas canvas, Paint paint, RectF r, int alpha,
      float stroke) {
    float cx = r.centerX(), cy = r.centerY();
    // reach is the length of each arm from the centre and h is half the arm thickness. The path
    // traces the 12 corners of a plus sign.
    float reach = r.width() * 0.50f, h = r.width() * 0.39130434f * 0.5f;
    Path p = new Path();
    p.moveTo(cx - h, cy - reach); p.lineTo(cx + h, cy - reach);
    p.lineTo(cx + h, cy - h); p.lineTo(cx + reach, cy - h);
    p.lineTo(cx + reach, cy + h); p.lineTo(cx + h, cy + h);
    p.lineTo(cx + h, cy + reach); p.lineTo(cx - h, cy + reach);
    p.lineTo(cx - h, cy + h); p.lineTo(cx - reach, cy + h);
    p.lineTo(cx - reach, cy - h); p.lineTo(cx - h, cy - h); p.close();
    canvas.drawPath(p, paint);
    // The light outline is traced over the same path after the fill.
    paint.setColor((alpha << 24) | 0xe2f2de);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(stroke);
    canvas.drawPath(p, paint);
    // The chevron half-size is limited by both the arm thickness and the free arm length. For a
    // width of 100: reach is 50 and h is about 19.57, so size is min(8.61, 9.13) = 8.61 and
    // distance is about 37.2, which is 58% of the way along the arm past the centre square.
    float size = Math.min(h * 0.44f, (reach - h) * 0.30f);
    float distance = h + (reach - h) * 0.58f;
    paint.setColor((alpha << 24) | 0xffffff);
    paint.setStrokeWidth(Math.max(0.75f, size * 0.35f));
    // One chevron per arm: up, down, left, right.
    for (int i = 0; i < 4; i++) {
      // (vx, vy) is the unit direction of the arm. Each chevron's tip is at t + v*size, and its
      // two ends are pulled back and spread sideways. For up, v = (0,-1) gives lines from
      // (tx+size, ty+size) to the tip (tx, ty-size) and on to (tx-size, ty+size).
      float vx = i == 2 ? -1 : (i == 3 ? 1 : 0);
      float vy = i == 0 ? -1 : (i == 1 ? 1 : 0);
      float tx = cx + vx * distance, ty = cy + vy * distance;
      canvas.drawLine(tx - vx * size - vy * size, ty - vy * size + vx * size,
          tx + vx * size, ty + vy * size, paint);
      canvas.drawLine(tx + vx * size, ty + vy * size,
          tx - vx * size + vy * size, ty - vy * size - vx * size, paint);
    }
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Fractions map into r: (0,0) is the top-left corner and (1,1) is the bottom-right corner.
   */
  private static void line(Canvas c, Paint p, RectF r, float x0, float y0,
      float x1, float y1) {
    c.drawLine(r.left + r.width() * x0, r.top + r.height() * y0,
        r.left + r.width() * x1, r.top + r.height() * y1, p);
  }

  /**
   * values holds x,y fraction pairs, so it needs an even count of at least two. The polyline is
   * stroked open, because the path is never closed.
   */
  private static void path(Canvas c, Paint p, RectF r, float... values) {
    Path path = new Path();
    path.moveTo(r.left + values[0] * r.width(), r.top + values[1] * r.height());
    for (int i = 2; i < values.length; i += 2)
      path.lineTo(r.left + values[i] * r.width(),
          r.top + values[i + 1] * r.height());
    c.drawPath(path, p);
  }

  /**
   * Fills a small disc and then switches back to STROKE, since the symbols around it are drawn as
   * strokes. The radius is a fraction of the width.
   */
  private static void dot(Canvas c, Paint p, RectF r, float x, float y,
      float radius) {
    p.setStyle(Paint.Style.FILL);
    c.drawCircle(r.left + r.width() * x, r.top + r.height() * y, r.width() * radius, p);
    p.setStyle(Paint.Style.STROKE);
  }

  private static void drawSymbol(Canvas canvas, Paint paint, int id, RectF r) {
    // The symbol box is a centred square of 62% of the shorter side, so symbols stay square on
    // wide buttons.
    float size = Math.min(r.width(), r.height()) * 0.62f;
    RectF g = new RectF(r.centerX() - size * 0.5f, r.centerY() - size * 0.5f,
        r.centerX() + size * 0.5f, r.centerY() + size * 0.5f);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(0.75f, size * 0.105f));

    // Symbols per id: 1 is an up arrow over a baseline, 2 is a tongue outline with a centre line,
    // 3 is a crosshair with a centre dot, 4 is a spotted egg, 5 is a three-row list and 6 is two
    // pause bars. Any other id draws nothing.
    switch (id) {
      case 1:
        line(canvas, paint, g, 0.50f, 0.12f, 0.50f, 0.76f);
        line(canvas, paint, g, 0.22f, 0.40f, 0.50f, 0.12f);
        line(canvas, paint, g, 0.50f, 0.12f, 0.78f, 0.40f);
        line(canvas, paint, g, 0.16f, 0.92f, 0.84f, 0.92f);
        break;
      case 2:
        path(canvas, paint, g, 0.12f, 0.22f, 0.12f, 0.68f,
            0.26f, 0.80f, 0.76f, 0.80f, 0.90f, 0.66f,
            0.90f, 0.52f, 0.78f, 0.40f, 0.26f, 0.40f,
            0.26f, 0.22f);
        line(canvas, paint, g, 0.53f, 0.43f, 0.53f, 0.63f);
        break;
      case 3:
        canvas.drawCircle(g.centerX(), g.centerY(), size * 0.28f, paint);
        line(canvas, paint, g, 0.50f, 0.02f, 0.50f, 0.24f);
        line(canvas, paint, g, 0.50f, 0.76f, 0.50f, 0.98f);
        line(canvas, paint, g, 0.02f, 0.50f, 0.24f, 0.50f);
        line(canvas, paint, g, 0.76f, 0.50f, 0.98f, 0.50f);
        dot(canvas, paint, g, 0.50f, 0.50f, 0.055f);
        break;
      case 4:
        // The egg outline uses 80% of the normal symbol stroke.
        paint.setStrokeWidth(paint.getStrokeWidth() * 0.80f);
        path(canvas, paint, g, 0.50f, 0.06f, 0.34f, 0.10f, 0.22f, 0.24f,
            0.14f, 0.46f, 0.14f, 0.70f, 0.25f, 0.86f, 0.50f, 0.94f,
            0.75f, 0.86f, 0.86f, 0.70f, 0.86f, 0.46f, 0.78f, 0.24f,
            0.66f, 0.10f, 0.50f, 0.06f);
        dot(canvas, paint, g, 0.38f, 0.40f, 0.075f);
        dot(canvas, paint, g, 0.65f, 0.63f, 0.090f);
        dot(canvas, paint, g, 0.40f, 0.77f, 0.055f);
        break;
      case 5:
        for (float y : new float[] {0.22f, 0.50f, 0.78f}) {
          dot(canvas, paint, g, 0.16f, y, 0.055f);
          line(canvas, paint, g, 0.35f, y, 0.90f, y);
        }
        break;
      case 6:
        // The pause bars are filled rectangles at 20–40% and 60–80% of the box width.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(g.left + size * 0.20f, g.top + size * 0.10f,
            g.left + size * 0.40f, g.top + size * 0.90f, paint);
        canvas.drawRect(g.left + size * 0.60f, g.top + size * 0.10f,
            g.left + size * 0.80f, g.top + size * 0.90f, paint);
        break;
    }
  }

  /**
   * Glyph height starts at 52% of the button height and shrinks if the string would exceed 78% of
   * the width. Each cell is 0.6·height wide with a step of 0.78·height, and the last gap of
   * 0.18·height is dropped. For "SELECT" on 200x60: height is 31.2, total is 140.4 and the left
   * offset is 29.8. The empty label at index 0 is never used, because the d-pad returns before
   * this point.
   */
  private static void drawLabel(Canvas c, Paint p, String s, RectF r) {
    int n = s.length();
    float advance = 0.780f, height = r.height() * 0.520f;
    height = Math.min(height, r.width() * 0.78f / (n * advance - 0.180f));
    float cellWidth = 0.600f;
    float width = height * cellWidth, step = height * advance;
    float total = n * step - height * 0.180f;
    float x = r.left + (r.width() - total) * 0.5f, y = r.centerY() - height * 0.5f;
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(Math.max(0.65f, height * 0.105f));
    for (int i = 0; i < n; i++)
      letter(c, p, s.charAt(i), new RectF(x + i * step, y, x + i * step + width, y + height));
  }

  /**
   * Only the letters needed for A, B, L, R, SELECT and START are defined; any other character
   * draws nothing. Strokes are fractions of the glyph cell.
   */
  private static void letter(Canvas c, Paint p, char ch, RectF r) {
    switch (ch) {
      case 'A':
        line(c, p, r, 0, 1, 0.5f, 0);
        line(c, p, r, 0.5f, 0, 1, 1);
        line(c, p, r, 0.23f, 0.58f, 0.77f, 0.58f);
        break;
      case 'B':
        line(c, p, r, 0, 0, 0, 1);
        line(c, p, r, 0, 0, 0.72f, 0);
        line(c, p, r, 0.72f, 0, 1, 0.2f);
        line(c, p, r, 1, 0.2f, 0.72f, 0.5f);
        line(c, p, r, 0.72f, 0.5f, 0, 0.5f);
        line(c, p, r, 0.72f, 0.5f, 1, 0.75f);
        line(c, p, r, 1, 0.75f, 0.72f, 1);
        line(c, p, r, 0.72f, 1, 0, 1);
        break;
      case 'C':
        line(c, p, r, 1, 0.1f, 0.25f, 0.1f);
        line(c, p, r, 0.25f, 0.1f, 0, 0.3f);
        line(c, p, r, 0, 0.3f, 0, 0.7f);
        line(c, p, r, 0, 0.7f, 0.25f, 0.9f);
        line(c, p, r, 0.25f, 0.9f, 1, 0.9f);
        break;
      case 'E':
        line(c, p, r, 0, 0, 0, 1);
        line(c, p, r, 0, 0, 1, 0);
        line(c, p, r, 0, 0.5f, 0.80f, 0.5f);
        line(c, p, r, 0, 1, 1, 1);
        break;
      case 'L':
        line(c, p, r, 0, 0, 0, 1);
        line(c, p, r, 0, 1, 1, 1);
        break;
      // R reuses the upper bowl of B and adds a diagonal leg from the middle.
      case 'R':
        line(c, p, r, 0, 0, 0, 1);
        line(c, p, r, 0, 0, 0.72f, 0);
        line(c, p, r, 0.72f, 0, 1, 0.2f);
        line(c, p, r, 1, 0.2f, 0.72f, 0.5f);
        line(c, p, r, 0.72f, 0.5f, 0, 0.5f);
        line(c, p, r, 0.5f, 0.5f, 1, 1);
        break;
      // S is drawn as an angular zig-zag of straight segments inside the 10–90% height band.
      case 'S':
        line(c, p, r, 1, 0.1f, 0.2f, 0.1f);
        line(c, p, r, 0.2f, 0.1f, 0, 0.28f);
        line(c, p, r, 0, 0.28f, 0.2f, 0.5f);
        line(c, p, r, 0.2f, 0.5f, 0.8f, 0.5f);
        line(c, p, r, 0.8f, 0.5f, 1, 0.72f);
        line(c, p, r, 1, 0.72f, 0.8f, 0.9f);
        line(c, p, r, 0.8f, 0.9f, 0, 0.9f);
        break;
      case 'T':
        line(c, p, r, 0, 0, 1, 0);
        line(c, p, r, 0.5f, 0, 0.5f, 1);
        break;
    }
  }
}
