package unnamed;

public final class SpriteAnimation {
  public int pose = 0;
  public int offset = 0;

  public TextLayout sheet;   // таблица анимаций
  public int animation;      // index анимационного ролика
  public int frameValue;     // current frame index
  public int ticks;
  public int cycles;
  public int layerIndex;       // index графического спрайта (набора кадров)
  public int spriteIndex;       // index спрайта с параметрами анимации
  public int flags;
  public int frameLength;    // продолжительность фрейма в мс.
  public boolean flipped;

  // привязывает анимацию к листу спрайтов и загружает нужные ресурсы
  public final void start(TextLayout sheet, int fontId, int dataId) {
    this.sheet = sheet;
    pose = fontId;

    layerIndex = -1;
    spriteIndex = -1;
    // Resource ids are rebased by 0x77 and 0x414 into the sheet's arrays. An index of -1 means
    // nothing was loaded, and draw and updateFrame then do nothing.
    if (this.sheet.loadFonts(fontId, true)) layerIndex = fontId - 0x77;
    if (this.sheet.loadFontData(dataId)) spriteIndex = dataId - 0x414;
    offset = 0;
    ticks = 0;
    cycles = 0;
    flipped = false;
    frameLength = 100;
    flags = 0x04;
  }

  public final void setAnimation(int index) {
    // Setting the same index again is ignored, unless flag 0x04 is set. That flag comes from start
    // or from a frame value of -1, and forces a restart.
    if ((this.animation != index) || ((flags & 0x04) == 0x04)) {
      this.animation = index;
      ticks = 0;
      cycles = 0;
      updateFrame();
    }
  }

  public final void advance(int dt) {
    ticks += dt;
    // Whole frame lengths are dropped, but cycles advances only once. For example, with length
    // 100, ticks 250 becomes 50 and cycles goes up by one.
    if (ticks >= frameLength) {
      while (ticks >= frameLength) {
        ticks -= frameLength;
      }
      cycles++;
      updateFrame();
    }
  }

  public final void draw(TextLayout layout, int x, int y) {
    if (layerIndex > -1) {
      int sprite = layerIndex, frame = this.frameValue + offset;
      // A frame past this font's frame count spills into the following fonts. With 4 frames per
      // font, frame 6 becomes frame 2 of sprite + 1.
      while (frame >= layout.fonts[sprite].frameCount) {
        frame -= layout.fonts[sprite].frameCount; sprite++;
      }
      layout.fonts[sprite].drawFrame(x, y, frame, this.flipped, layout);
    }
  }

  public final void updateFrame() {
    if (spriteIndex > -1) {
      int idx = this.sheet.fontData[spriteIndex].table[animation];

      this.frameValue = this.sheet.fontData[spriteIndex].data[idx + this.cycles];
      flags = (this.frameValue == -1 ? 0x4 : 0x1);
      // A negative value jumps back that many entries. For example, cycles 5 with value -3 gives
      // cycles 2 and reads entry idx + 2. Flag 0x2 marks the jump.
      if (this.frameValue < 0) {
        this.cycles = this.cycles + this.frameValue; // отрицательное значение — переход назад по таблице кадров
        this.frameValue = this.sheet.fontData[spriteIndex].data[idx + this.cycles];
        flags |= 0x2;
      }
    }
  }
  public final void release() {
    if (layerIndex > -1) sheet.releaseFont(layerIndex);
    if (spriteIndex > -1) sheet.releaseFontData(spriteIndex);
  }

  public final int poseFrom(int first) {
    return pose - first;
  }
}
