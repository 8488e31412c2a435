package unnamed;

public final class EffectPool {
  public int count = 0;

  public EffectSlot slots[] = new EffectSlot[20];
  public FontFace sprites[] = new FontFace[8];

  /**
   * Слот одного эффекта в пуле.
   */
  public static final class EffectSlot {
    public boolean active = false;
    public int elapsed = 0;
    public int frameTime;
    public int spriteIndex;
    public int frameCount;
    public int loopsLeft;
    public boolean flipped;
    public DrawOffset position;
    public DrawOffset offsetB;
    public DrawOffset offsetC;
    public DrawOffset offsetD;
  }

  /**
   * Инициализует пул эффектов: загружает спрайты в layout по таблице (fontIdx, alpha),
   * создаёт 20 слотов (EffectSlot) и переводит их все в неактивное состояние.
   * Повторные вызовы только сбрасывают активность слотов.
   *
   * @param layout scratch-layout, через который грузятся FontFace-спрайты
   */
  public final void load(TextLayout layout) {
    // Sprites and slots are set up only while count is 0, as it is again after unload. Other calls
    // just deactivate the slots.
    if (count == 0) {
      int spriteAlpha, i;
      // пары (индекс спрайта, прозрачность в процентах)
      int[] spriteFrameData =
      {
         129, 100,
         130, 100,
         131, 100,
         -1,  100,
         132, 80,
         133, 80,
         134, 65,
         135, 65,
      };

      // загружаем все кадры для спрайтов
      int k = 0;
      for (i = 0; i < sprites.length; i++) {
        sprites[i] = null;

        // Percent is mapped to 0..255: 100 gives 255, 80 gives 204 and 65 gives 165.
        spriteAlpha = ((spriteFrameData[k+1]*255)/100);
        if (layout.loadFonts(spriteFrameData[k], spriteAlpha == 255)) {
          // Font ids are rebased by 0x77, as in SpriteAnimation.
          sprites[i] = layout.fonts[spriteFrameData[k]-0x77];
        }
        if (sprites[i] != null) { sprites[i].alpha = spriteAlpha; }
        k += 2;
      }

      final int ENTRIES = 20; // количество слотов

      count = ENTRIES;
      for (i = 0; i < count; i++) {
        slots[i] = new EffectSlot();
        // Each slot gets its four offsets once, and spawn reuses them.
        slots[i].position = layout.canvas.createDrawOffset();
        slots[i].offsetB = layout.canvas.createDrawOffset();
        slots[i].offsetC = layout.canvas.createDrawOffset();
        slots[i].offsetD = layout.canvas.createDrawOffset();
      }
    }

    // помечаем все слоты неактивными

    for (int i = 0; i < count; i++) {
      slots[i].active = false;
    }
  }

  /**
   * Продвигает все активные эффекты на {@code dt} миллисекунд: увеличивает elapsed
   * и при завершении полного цикла (frameCount * frameTime) декрементирует loopsLeft
   * — при достижении нуля слот отключается.
   *
   * @param dt дельта времени в мс
   */
  public final void tick(int dt) {
    for (int i = 0; i < count; i++) {
      if (slots[i].active) {
        slots[i].elapsed += dt;
        // The cycle length is frameCount * frameTime, and any overshoot carries into the next
        // loop. For example, 4 frames of 50 ms make a 200 ms cycle.
        if (slots[i].elapsed >= (slots[i].frameCount * slots[i].frameTime)) {
          slots[i].loopsLeft--;
          if (slots[i].loopsLeft == 0) {
            slots[i].active = false;
          } else {
            slots[i].elapsed -= (slots[i].frameCount * slots[i].frameTime);
          }
        }
      }
    }
  }

  public final int activeCount() {
    int total = 0;
    for (int i = 0; i < count; i++) {
      if (slots[i].active) total++;
    }
    return total;
  }

  /**
   * Рисует все активные эффекты как спрайтовые кадры: для каждого слота по
   * spriteIndex вычисляет frame (с учётом flipped), вызывает sprites[spriteIndex].drawFrame
   * в позиции slots[i].position.
   *
   * @param layout scratch-layout, через который идёт отрисовка (передаётся в drawFrame)
   */
  public final void draw(TextLayout layout) {
    for (int i = 0; i < count; i++) {
      if (slots[i].active) {
        int sprite = slots[i].spriteIndex;
        // For example, elapsed 130, frameTime 50 and 4 frames give frame 2, or frame 1 when
        // flipped.
        int frame = (slots[i].elapsed/slots[i].frameTime)%slots[i].frameCount;
        if (slots[i].flipped) frame = slots[i].frameCount-1 - frame;
        sprites[sprite].drawFrame(slots[i].position.x, slots[i].position.y, frame, false, layout);
      }
    }
  }

  /**
   * Запускает эффект на координатах ({@code x},{@code y}) из спрайта {@code spriteIndex}.
   * Берёт первый свободный слот, настраивает его (frameTime в мс, {@code loopsLeft} сколько
   * раз проиграть, {@code frameCount} берётся у спрайта) и переводит в active.
   *
   * @param x         координата x в пикселях
   * @param y         координата y в пикселях
   * @param spriteIndex индекс спрайта в {@link #sprites}
   * @param frameTime время на один кадр в мс
   * @param loopsLeft сколько раз проиграть эффект (1 — один проход)
   * @return индекс занятого слота или -1, если слотов нет или spriteIndex <= -1
   */
  public final int spawn(int x, int y, int spriteIndex, int frameTime, int loopsLeft) {
    // Returns the index of the slot used, or -1 when the sprite index is negative or no slot is
    // free.
    if (spriteIndex <= -1) return -1;

    // ищем первый свободный слот, чтобы поместить туда эффект

    int slot = -1;
    for (int i = 0; i < count; i++) {
      if (!slots[i].active) { slot = i; break; }
    }

    // все слоты заняты
    if (slot == -1) return slot;

    // запускаем эффект в свободном слоте
    slots[slot].position.x = x;
    slots[slot].position.y = y;
    slots[slot].offsetB.x = 0;
    slots[slot].offsetB.y = 0;
    slots[slot].offsetC.x = 0;
    slots[slot].offsetC.y = 0;
    slots[slot].offsetD.x = 0;
    slots[slot].offsetD.y = 0;
    slots[slot].elapsed = 0;
    slots[slot].frameTime = frameTime;
    slots[slot].loopsLeft = loopsLeft;
    slots[slot].spriteIndex = spriteIndex;
    // The frame count is copied from the sprite at spawn time.
    slots[slot].frameCount = sprites[spriteIndex].frameCount;
    slots[slot].flipped = false;
    slots[slot].active = true;
    return slot;
  }

  /**
   * Устанавливает текущую позу slotIndex: выставляет elapsed так, чтобы проигрывание
   * начиналось с кадра frame (с учётом frameTime и frameCount), и флиппит эффект
   * (flipped = direction < 0), если направление отрицательное.
   *
   * @param slotIndex    индекс слота (игнорируется, если вне [0, 20))
   * @param direction    >= 0 — не флипать; < 0 — отразить кадры
   * @param frame        стартовый кадр (по модулю frameCount)
   */
  public final void setPose(int slotIndex, int direction, int frame) {
    // 20 matches the number of slots that load creates.
    if ((slotIndex >= 0) && (slotIndex < 20)) {
      // For example, frame 5 with 4 frames of 50 ms gives elapsed 50, which is frame 1.
      slots[slotIndex].elapsed = ((frame%slots[slotIndex].frameCount)*slots[slotIndex].frameTime);
      slots[slotIndex].flipped = (direction < 0);
    }
  }

  public final void clear() {
    for (int i = 0; i < count; i++) {
      slots[i].active = false;
    }
  }

  public final void unload(TextLayout layout) {
    // освобождаем кадры для спрайтов
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) { sprites[i].release(layout); }
      sprites[i] = null;
    }
    count = 0;
  }
}
