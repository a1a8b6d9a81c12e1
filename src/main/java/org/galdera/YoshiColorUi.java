/*
 * Builds and runs a color-picker dialog that edits a YoshiColorModel.Draft through three inputs: a
 * hex text field, a grid of preset buttons and three 0–255 channel sliders. Each input edits the
 * draft and then calls refresh, which rewrites the other controls from the draft's rgb while the
 * updating flag mutes the listeners those writes would fire. The choice is kept in the
 * "sma3-options" preferences under two keys: read loads it with fallbacks, applySaved pushes it to
 * GbaNative, and save hands it to YoshiColorModel.save and reports the result. show must run
 * first, because it creates the draft, panel, dialog and every view the other methods touch. close
 * only sets a flag, so callbacks that arrive later return early.
 */
package org.galdera;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

/**
 * One instance drives one dialog. Its view fields stay null until show builds the editor, so
 * helpers such as hideKeyboard check for that.
 */
final class YoshiColorUi {
  /**
   * Both keys are read and written together in "sma3-options". read falls back if either entry
   * holds a value of the wrong type.
   */
  static final String RGB_KEY = "yoshi-color-rgb";
  static final String ENABLED_KEY = "yoshi-color-enabled";

  private final Activity activity;
  private final ModsUi.Translator words;
  private final ModsUi.Presenter presenter;
  private final Runnable parent;
  private final Consumer<String> saved;
  /**
   * Index 0, 1 and 2 are red, green and blue in sliders and channelLabels. In shadeLabels and
   * swatches the same indexes are shadow, base and highlight.
   */
  private final SeekBar[] sliders = new SeekBar[3];
  private final TextView[] channelLabels = new TextView[3];
  private final TextView[] shadeLabels = new TextView[3];
  private final View[] swatches = new View[3];
  private Button[] presetButtons;
  private EditText hex;
  private Button copy;
  private TextView error;
  private SettingsPanel panel;
  private AlertDialog dialog;
  private YoshiColorModel.Draft draft;
  /**
   * True only inside refresh. Text and slider listeners skip work while it is set, so refresh
   * writing into them does not feed back into the draft.
   */
  private boolean updating;
  /**
   * Blocks a second save from starting while YoshiColorModel.save is still running.
   */
  private boolean saving;
  /**
   * Set by close and checked by alive, so no callback acts once the owner has closed this UI.
   */
  private boolean closed;

  YoshiColorUi(Activity activity, ModsUi.Translator words, ModsUi.Presenter presenter,
      Runnable parent, Consumer<String> saved) {
    this.activity = activity;
    this.words = words;
    this.presenter = presenter;
    this.parent = parent;
    this.saved = saved;
  }

  private String tr(String es, String en, String pt) {
    return words.text(es, en, pt);
  }

  /**
   * Callbacks call this before touching the draft, because clicks, text events and dialog actions
   * can still arrive after the activity starts finishing.
   */
  private boolean alive() {
    return !closed && !activity.isFinishing() && !activity.isDestroyed();
  }

  private boolean showing() {
    return alive() && dialog != null && dialog.isShowing();
  }

  /**
   * Converts dp to pixels, rounded to the nearest pixel. At density 2.75, dp(52) = round(143.0) =
   * 143 px.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * If the stored rgb fails validRgb, the stored enabled flag is ignored and the default color
   * comes back disabled. A ClassCastException, raised when a key holds another type, gives the
   * same fallback.
   */
  static YoshiColorModel.Selection read(Context context) {
    SharedPreferences values =
        context.getSharedPreferences("sma3-options", Context.MODE_PRIVATE);
    try {
      int rgb = values.getInt(RGB_KEY, YoshiColorModel.DEFAULT_RGB);
      if (!YoshiColorModel.validRgb(rgb)) {
        return new YoshiColorModel.Selection(false, YoshiColorModel.DEFAULT_RGB);
      }
      return new YoshiColorModel.Selection(values.getBoolean(ENABLED_KEY, false), rgb);
    } catch (ClassCastException corruptedEntry) {
      return new YoshiColorModel.Selection(false, YoshiColorModel.DEFAULT_RGB);
    }
  }

  static void applySaved(Context context) {
    YoshiColorModel.Selection value = read(context);
    // Static and needs no dialog, so the saved choice can be pushed to the native side without
    // opening the editor.
    GbaNative.setYoshiColor(value.enabled, value.rgb);
  }

  /**
   * Order matters here. The draft is read first because the panel subtitle uses draft.initial().
   * Building ResponsiveEditor fills the view fields. refresh(true) runs only after panel and
   * dialog exist, because it calls panel.setNavigationEnabled.
   */
  void show() {
    if (!alive()) {
      return;
    }
    draft = new YoshiColorModel.Draft(read(activity));
    panel = new SettingsPanel(activity, tr("Color de Yoshi", "Yoshi color", "Cor do Yoshi"),
        tr("Mod incorporado \u00b7 ", "Built-in mod \u00b7 ", "Mod integrado \u00b7 ")
        + (draft.initial().enabled
        ? YoshiColorModel.hex(draft.initial().rgb)
        : tr("Color original", "Original color", "Cor original")),
        tr("Aplicar color", "Apply color", "Aplicar cor"));
    panel.secondaryNavigation(tr("Cancelar", "Cancel", "Cancelar"), this::back);
    panel.content(new ResponsiveEditor());
    // Saves draft.originalSelection() straight away, without needing valid hex text.
    panel.card(5, tr("Usar color original",
        "Use original color", "Usar cor original"),
        tr("Desactiva este mod y conserva tu \u00faltimo color guardado.",
            "Disable this mod and keep your last saved color.",
            "Desative este mod e mantenha sua \u00faltima cor salva."),
        () -> save(draft.originalSelection()));
    panel.paragraph(tr("Se aplica a Yoshi normal durante el juego. Los veh\u00edculos, el mapa y las escenas conservan sus colores; tu elecci\u00f3n vuelve al recuperar su forma normal.",
        "Applies to normal Yoshi during gameplay. Vehicles, the map and cutscenes keep their colors; your choice returns with his normal form.",
        "Aplica-se ao Yoshi normal durante o jogo. Ve\u00edculos, mapa e cenas mant\u00eam suas cores; sua escolha retorna com a forma normal."));
    panel.paragraph(tr("El c\u00f3digo elegido se guarda tal cual. El juego lo adapta a su paleta de 32 niveles por canal. Las muestras son orientativas: la iluminaci\u00f3n, los filtros y los perfiles de imagen activos pueden alterar el resultado.",
        "Your exact code is saved. The game adapts it to its 32-level-per-channel palette. Swatches are a guide: lighting, filters and active image profiles can change the result.",
        "O c\u00f3digo escolhido \u00e9 salvo exatamente. O jogo o adapta \u00e0 paleta de 32 n\u00edveis por canal. As amostras s\u00e3o uma refer\u00eancia: ilumina\u00e7\u00e3o, filtros e perfis de imagem ativos podem mudar o resultado."));
    // The main action saves only when the draft says it can apply. With unparseable text it does
    // nothing, and refresh has also disabled the panel's navigation.
    dialog = panel.dialog(() -> {
      if (draft.canApply()) {
        save(draft.applySelection());
      }
    });
    refresh(true);
    presenter.open(dialog, this::back);
    Window window = dialog.getWindow();
    // Starts with the soft keyboard hidden, and lets the window resize when the keyboard opens so
    // the editor stays visible.
    if (window != null) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
  }

  private LinearLayout column() {
    LinearLayout value = new LinearLayout(activity);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  private TextView label(String text, int sizeSp, int color) {
    TextView value = new TextView(activity);
    value.setText(text);
    value.setTextSize(sizeSp);
    value.setTextColor(color);
    value.setLineSpacing(dp(2), 1f);
    return value;
  }

  private GradientDrawable shape(int fill, int stroke, int radiusDp) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(fill);
    value.setCornerRadius(dp(radiusDp));
    value.setStroke(dp(1), stroke);
    return value;
  }

  private LinearLayout.LayoutParams spaced(int width, int height, int bottom) {
    LinearLayout.LayoutParams value =
        new LinearLayout.LayoutParams(width, height);
    value.bottomMargin = dp(bottom);
    return value;
  }

  /**
   * Builds three swatch columns of equal weight. refresh later fills each one with previewRgb
   * using offset index - 1: shadow -1, base 0, highlight +1.
   */
  private View preview() {
    LinearLayout content = column();
    content.addView(label(tr("Vista previa de la paleta", "Palette preview",
        "Pr\u00e9via da paleta"), 13, 0xffb5c8ba),
        spaced(MATCH_PARENT, WRAP_CONTENT, 8));
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    String[] names = {tr("Sombra", "Shadow", "Sombra"), tr("Base", "Base", "Base"),
        tr("Luz", "Highlight", "Luz")};
    for (int index = 0; index < 3; index++) {
      LinearLayout item = column();
      swatches[index] = new View(activity);
      swatches[index].setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      item.addView(swatches[index], new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));
      TextView name = label(names[index], 12, 0xffb5c8ba);
      name.setGravity(Gravity.CENTER);
      item.addView(name, spaced(MATCH_PARENT, WRAP_CONTENT, 0));
      shadeLabels[index] = label("", 12, 0xfff2f7ef);
      shadeLabels[index].setTypeface(Typeface.MONOSPACE);
      shadeLabels[index].setGravity(Gravity.CENTER);
      item.addView(shadeLabels[index]);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
      // Only the first two columns get a right margin, so the row ends flush with the content
      // edge.
      if (index < 2) {
        params.rightMargin = dp(8);
      }
      row.addView(item, params);
    }
    content.addView(row);
    return content;
  }

  /**
   * The container is focusable in touch mode and asks for focus at the end. The hex field
   * therefore does not take focus when the dialog opens.
   */
  private View codeEditor() {
    LinearLayout content = column();
    content.setFocusableInTouchMode(true);
    TextView title = label(tr("C\u00f3digo HEX", "HEX code", "C\u00f3digo HEX"),
        14, 0xfff2f7ef);
    content.addView(title, spaced(MATCH_PARENT, WRAP_CONTENT, 6));
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    hex = new EditText(activity);
    hex.setId(View.generateViewId());
    title.setLabelFor(hex.getId());
    hex.setTextSize(19);
    hex.setTextColor(0xfff2f7ef);
    hex.setHintTextColor(0xffb5c8ba);
    hex.setTypeface(Typeface.MONOSPACE);
    hex.setSingleLine(true);
    hex.setSelectAllOnFocus(true);
    hex.setHint("#RRGGBB");
    // The visible-password variation together with the no-suggestions flag keeps the keyboard from
    // autocorrecting hex digits. Cap characters asks for upper-case letters.
    hex.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    // Caps typed or pasted text at 32 characters. Longer input is cut off before the draft sees
    // it.
    hex.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
    hex.setImeOptions(EditorInfo.IME_ACTION_DONE);
    hex.setPadding(dp(12), dp(8), dp(12), dp(8));
    hex.setBackground(shape(0xff1d2c25, 0xff35483c, 12));
    row.addView(hex, new LinearLayout.LayoutParams(0, dp(50), 1));
    copy = button(tr("Copiar", "Copy", "Copiar"));
    LinearLayout.LayoutParams copySize = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(50));
    copySize.leftMargin = dp(8);
    row.addView(copy, copySize);
    copy.setOnClickListener(view -> copyCode());
    content.addView(row);
    content.addView(label(tr("Acepta #RRGGBB o #RGB, con o sin #.",
        "Accepts #RRGGBB or #RGB, with or without #.",
        "Aceita #RRGGBB ou #RGB, com ou sem #."), 12, 0xffb5c8ba),
        spaced(MATCH_PARENT, WRAP_CONTENT, 2));
    error = label("", 13, 0xffffd48a);
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    error.setVisibility(View.GONE);
    content.addView(error);
    hex.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Skips changes made by refresh's own setText, and any that arrive after close.
        if (updating || !alive()) {
          return;
        }
        // Passes the raw text, and refresh(false) leaves the field alone. Rewriting the field on
        // every keystroke would replace what the user is typing and move the cursor.
        draft.editHex(text.toString());
        refresh(false);
      }

      @Override
      public void afterTextChanged(Editable edited) {
      }
    });
    hex.setOnEditorActionListener((view, actionId, event) -> {
      // Other IME actions return false, so the system handles them as usual.
      if (actionId != EditorInfo.IME_ACTION_DONE) {
        return false;
      }
      hideKeyboard();
      hex.clearFocus();
      return true;
    });
    content.requestFocus();
    return content;
  }

  /**
   * Both setMinWidth and setMinimumWidth are cleared so short labels can shrink below the default
   * button width. The ripple is drawn over the rounded shape.
   */
  private Button button(String label) {
    Button value = new Button(activity);
    value.setText(label);
    value.setTextSize(14);
    value.setAllCaps(false);
    value.setTextColor(0xfff2f7ef);
    value.setMinHeight(dp(48));
    value.setMinWidth(0);
    value.setMinimumWidth(0);
    value.setPadding(dp(12), dp(8), dp(12), dp(8));
    value.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33a5e775),
        shape(0xff1d2c25, 0xff35483c, 12), null));
    return value;
  }

  /**
   * The two tabs only switch visibility between the preset grid and the slider panel. Both views
   * stay built, and refresh keeps updating the hidden one too.
   */
  private View colorControls() {
    LinearLayout content = column();
    LinearLayout tabs = new LinearLayout(activity);
    tabs.setOrientation(LinearLayout.HORIZONTAL);
    Button palette = button(tr("Paleta \u00b7 48", "Palette \u00b7 48", "Paleta \u00b7 48"));
    Button custom = button(tr("Ajustar RGB", "Adjust RGB", "Ajustar RGB"));
    LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, dp(48), 1);
    first.rightMargin = dp(8);
    tabs.addView(palette, first);
    tabs.addView(custom, new LinearLayout.LayoutParams(0, dp(48), 1));
    content.addView(tabs, spaced(MATCH_PARENT, WRAP_CONTENT, 8));
    View grid = paletteGrid();
    View channels = rgbControls();
    content.addView(grid);
    content.addView(channels);
    Runnable showPalette = () -> {
      grid.setVisibility(View.VISIBLE);
      channels.setVisibility(View.GONE);
      tabState(palette, true);
      tabState(custom, false);
      hideKeyboard();
    };
    Runnable showChannels = () -> {
      grid.setVisibility(View.GONE);
      channels.setVisibility(View.VISIBLE);
      tabState(palette, false);
      tabState(custom, true);
      hideKeyboard();
    };
    palette.setOnClickListener(view -> showPalette.run());
    custom.setOnClickListener(view -> showChannels.run());
    // Sets the starting state to match showPalette, without hiding the keyboard.
    grid.setVisibility(View.VISIBLE);
    channels.setVisibility(View.GONE);
    tabState(palette, true);
    tabState(custom, false);
    return content;
  }

  /**
   * Each call installs a new ripple and shape, so a tab's look depends only on the last selected
   * value it was given.
   */
  private void tabState(Button button, boolean selected) {
    button.setSelected(selected);
    button.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    button.setTextColor(selected ? 0xffa5e775 : 0xffb5c8ba);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22a5e775),
        shape(selected ? 0xff28432d : 0xff1d2c25,
            selected ? 0xffa5e775 : 0xff35483c, 12), null));
  }

  /**
   * Creates the preset buttons once and keeps them in presetButtons. PresetGrid adds them to the
   * grid during measuring, and refresh restyles them.
   */
  private View paletteGrid() {
    int[] colors = YoshiColorModel.presets();
    presetButtons = new Button[colors.length];
    for (int index = 0; index < colors.length; index++) {
      int color = colors[index];
      Button item = button("");
      item.setTextSize(22);
      item.setTypeface(Typeface.DEFAULT_BOLD);
      item.setPadding(0, 0, 0, 0);
      item.setContentDescription(tr("Elegir color ", "Choose color ", "Escolher cor ")
          + YoshiColorModel.hex(color));
      item.setOnClickListener(view -> {
        if (!showing()) {
          return;
        }
        // Each listener captures its own color. refresh(true) then rewrites the hex field, because
        // the choice did not come from typing.
        draft.choose(color);
        refresh(true);
        hideKeyboard();
      });
      presetButtons[index] = item;
    }
    return new PresetGrid();
  }

  private String channelName(int index) {
    return index == 0 ? tr("Rojo", "Red", "Vermelho")
        : index == 1 ? tr("Verde", "Green", "Verde") : tr("Azul", "Blue", "Azul");
  }

  private View rgbControls() {
    LinearLayout content = column();
    content.setPadding(dp(12), dp(12), dp(12), dp(8));
    content.setBackground(shape(0xff1d2c25, 0xff35483c, 14));
    int[] accents = {0xffff8b8b, 0xff91e39f, 0xff8dbdff};
    for (int index = 0; index < 3; index++) {
      // Copied into a final local so the listener below captures this slider's channel and not the
      // loop counter.
      int channel = index;
      channelLabels[index] = label("", 15, 0xfff2f7ef);
      content.addView(channelLabels[index]);
      SeekBar bar = new SeekBar(activity);
      bar.setId(View.generateViewId());
      channelLabels[index].setLabelFor(bar.getId());
      bar.setMin(0);
      bar.setMax(255);
      bar.setThumbTintList(ColorStateList.valueOf(accents[index]));
      bar.setProgressTintList(ColorStateList.valueOf(accents[index]));
      bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff35483c));
      bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
          // Ignores changes that did not come from the user's touch, such as refresh's
          // setProgress, and any change while refresh is running.
          if (!user || updating || !showing()) {
            return;
          }
          draft.channel(channel, progress);
          refresh(true);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          hideKeyboard();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      content.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
      sliders[index] = bar;
    }
    return content;
  }

  /**
   * updating is cleared in finally, so an exception here cannot leave every listener muted.
   */
  private void refresh(boolean updateText) {
    updating = true;
    try {
      if (updateText) {
        hex.setText(YoshiColorModel.hex(draft.rgb()));
        hex.setSelection(hex.length());
      }
      for (int index = 0; index < 3; index++) {
        // Shifts by 16, 8 and 0 for red, green and blue. For 0x4CAF50, index 0 gives 0x4C = 76 and
        // index 1 gives 0xAF = 175.
        int channel = (draft.rgb() >> (8 * (2 - index))) & 0xff;
        channelLabels[index].setText(channelName(index) + " · " + channel);
        sliders[index].setProgress(channel);
        sliders[index].setContentDescription(channelName(index) + ", " + channel + " / 255");
        int sample = YoshiColorModel.previewRgb(draft.rgb(), index - 1);
        // The rgb values carry no alpha, so 0xff000000 is added to make the swatch opaque.
        swatches[index].setBackground(shape(0xff000000 | sample, 0xff35483c, 10));
        shadeLabels[index].setText(YoshiColorModel.hex(sample));
      }
      int[] colors = YoshiColorModel.presets();
      for (int index = 0; index < colors.length; index++) {
        int color = colors[index];
        // A preset is marked only while the draft can apply and its rgb matches exactly.
        // Unparseable text therefore clears every checkmark.
        boolean selected = draft.canApply() && draft.rgb() == color;
        Button item = presetButtons[index];
        item.setSelected(selected);
        item.setText(selected ? "\u2713" : "");
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color & 0xff;
        // Dark mark on bright presets, white mark on dark ones
        int contrast = red * 299 + green * 587 + blue * 114 >= 150000
            ? 0xff101810 : 0xffffffff;
        item.setTextColor(contrast);
        // shape draws a 1 dp border. A selected preset then gets a 3 dp border in the mark color
        // instead.
        GradientDrawable fill =
            shape(0xff000000 | color, selected ? contrast : 0x558a9c8e, 10);
        if (selected) {
          fill.setStroke(dp(3), contrast);
        }
        item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55ffffff), fill, null));
      }
      // Apply and Copy are both disabled while the text does not parse. Copy is also faded to 45 %
      // so the state is visible.
      panel.setNavigationEnabled(draft.canApply());
      copy.setEnabled(draft.canApply());
      copy.setAlpha(draft.canApply() ? 1f : 0.45f);
      // An empty message hides the error line through showError.
      showError(draft.canApply() ? ""
          : tr("Escribe 3 o 6 d\u00edgitos hexadecimales (0\u20139, A\u2013F).",
              "Enter 3 or 6 hexadecimal digits (0\u20139, A\u2013F).",
              "Digite 3 ou 6 d\u00edgitos hexadecimais (0\u20139, A\u2013F)."));
    } finally {
      updating = false;
    }
  }

  private void showError(String message) {
    error.setText(message);
    error.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * YoshiColorModel.save gets the requested and initial selections plus two callbacks. One writes
   * both keys with commit, which returns whether the write succeeded. The other sends the
   * selection to GbaNative.
   */
  private void save(YoshiColorModel.Selection requested) {
    if (!showing() || saving) {
      return;
    }
    saving = true;
    SharedPreferences values =
        activity.getSharedPreferences("sma3-options", Context.MODE_PRIVATE);
    YoshiColorModel.SaveResult result = YoshiColorModel.save(requested, draft.initial(),
        value -> values.edit().putBoolean(ENABLED_KEY, value.enabled)
            .putInt(RGB_KEY, value.rgb).commit(),
        value -> GbaNative.setYoshiColor(value.enabled, value.rgb));
    saving = false;
    // Only SAVED passes a message to the owner's saved callback. Every other result keeps the
    // dialog open and shows the reason in the error line.
    if (result == YoshiColorModel.SaveResult.SAVED) {
      hideKeyboard();
      saved.accept(requested.enabled
          ? tr("Color de Yoshi aplicado: ", "Yoshi color applied: ",
          "Cor do Yoshi aplicada: ") + YoshiColorModel.hex(requested.rgb)
          : tr("Color original de Yoshi restaurado.",
              "Yoshi's original color restored.",
              "Cor original do Yoshi restaurada."));
    } else if (result == YoshiColorModel.SaveResult.NATIVE_UNAVAILABLE) {
      showError(tr("Espera a que aparezca el juego y vuelve a intentarlo. El color no se guard\u00f3.",
          "Wait for the game to appear and try again. The color was not saved.",
          "Espere o jogo aparecer e tente novamente. A cor n\u00e3o foi salva."));
    } else {
      // SAVE_FAILED gets its own message. Any other failing result falls through to the message
      // about a save that could not be confirmed.
      showError(result == YoshiColorModel.SaveResult.SAVE_FAILED
          ? tr("No se pudo guardar el color. Se ha restaurado la selecci\u00f3n anterior.",
              "The color could not be saved. The previous selection was restored.",
              "N\u00e3o foi poss\u00edvel salvar a cor. A sele\u00e7\u00e3o anterior foi restaurada.")
          : tr("No se pudo confirmar el guardado. Revisa el espacio disponible y vuelve a aplicar tu elecci\u00f3n.",
              "Saving could not be confirmed. Check available storage and apply your choice again.",
              "N\u00e3o foi poss\u00edvel confirmar o salvamento. Confira o espa\u00e7o dispon\u00edvel e aplique sua escolha novamente."));
    }
  }

  /**
   * Copies the hex string formatted from draft.rgb(), not the raw field text. Nothing is copied
   * while the text is invalid.
   */
  private void copyCode() {
    if (!showing() || !draft.canApply()) {
      return;
    }
    ClipboardManager clipboard =
        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard == null) {
      return;
    }
    clipboard.setPrimaryClip(ClipData.newPlainText(tr("Color de Yoshi", "Yoshi color",
        "Cor do Yoshi"), YoshiColorModel.hex(draft.rgb())));
    Toast.makeText(activity, tr("C\u00f3digo copiado", "Code copied", "C\u00f3digo copiado"),
        Toast.LENGTH_SHORT).show();
  }

  private void hideKeyboard() {
    // hex is null until show has built the editor, so calls before that do nothing.
    if (hex == null) {
      return;
    }
    InputMethodManager keyboard =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (keyboard != null) {
      keyboard.hideSoftInputFromWindow(hex.getWindowToken(), 0);
    }
  }

  /**
   * Hides the keyboard and hands control to the parent callback. This method does not dismiss the
   * dialog itself.
   */
  private void back() {
    if (!alive()) {
      return;
    }
    hideKeyboard();
    parent.run();
  }

  /**
   * Only sets the flag. Nothing else is released, and any call that checks alive or showing
   * returns early from then on.
   */
  void close() {
    closed = true;
  }

  /**
   * Fits the column count to the width at measure time: width divided by 52 dp, clamped to 1–8.
   * Example: 1000 px at density 2.75 gives 1000 / 143 = 6 columns, so button 13 goes to row 2,
   * column 1.
   */
  private final class PresetGrid extends GridLayout {
    private int columns;

    PresetGrid() {
      super(YoshiColorUi.this.activity);
      setUseDefaultMargins(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int available = MeasureSpec.getSize(widthMeasureSpec);
      int count = Math.max(1, Math.min(8, available / dp(52)));
      // columns starts at 0, so the first measure always lays out the grid. Later measures rebuild
      // only when the count changes, so a plain remeasure does not remove and re-add every button.
      if (columns != count) {
        removeAllViews();
        columns = count;
        setColumnCount(columns);
        for (int index = 0; index < presetButtons.length; index++) {
          GridLayout.LayoutParams size = new GridLayout.LayoutParams(
              GridLayout.spec(index / columns), GridLayout.spec(index % columns, 1f));
          size.width = 0;
          size.height = dp(48);
          size.setMargins(dp(2), dp(2), dp(2), dp(2));
          addView(presetButtons[index], size);
        }
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Stacks the hex editor and preview above the color controls, and puts them side by side once
   * the width reaches 480 dp.
   */
  private final class ResponsiveEditor extends LinearLayout {
    private final LinearLayout details;
    private final View controls;
    private boolean horizontal;

    /**
     * Building the children here fills hex, copy, error, swatches, sliders and presetButtons.
     * These must exist before show calls refresh.
     */
    ResponsiveEditor() {
      super(YoshiColorUi.this.activity);
      setOrientation(LinearLayout.VERTICAL);
      details = column();
      details.addView(codeEditor(), spaced(MATCH_PARENT, WRAP_CONTENT, 12));
      details.addView(preview(), spaced(MATCH_PARENT, WRAP_CONTENT, 12));
      controls = colorControls();
      addView(details, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      addView(controls, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      boolean wide = width >= dp(480);
      // horizontal starts false, which matches the vertical layout set in the constructor, so a
      // narrow first measure changes nothing. Params are replaced only when the mode flips.
      if (wide != horizontal) {
        horizontal = wide;
        setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams left = wide
            ? new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        left.rightMargin = wide ? dp(16) : 0;
        details.setLayoutParams(left);
        // In wide mode the weights 1 and 1.2 split the width left after the 16 dp margin, giving
        // the controls about 55 %.
        controls.setLayoutParams(wide
            ? new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.2f)
            : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
