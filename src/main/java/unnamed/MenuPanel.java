package unnamed;

public final class MenuPanel {

  /**
   * Индекс текущей вкладки (0, 1 или 2).
   */
  public int tab;

  /**
   * Количество элементов на текущей вкладке.
   */
  public int count;

  /**
   * Стоимость каждого элемента в монетах; 0 означает, что элемент недоступен.
   */
  public int[] costs = new int[100];

  /**
   * Количество доступных для покупки элементов на текущей вкладке.
   */
  public int available;

  /**
   * true, если на вкладке нет доступных элементов.
   */
  public boolean empty;

  /**
   * Set once the hint for the current item has been requested. Any key press or cursor movement
   * clears it.
   */
  public boolean hintShown;

  /**
   * Сохранённая позиция курсора на вкладке 0.
   */
  public int upgradeCursor;

  /**
   * Сохранённая позиция курсора на вкладке 1.
   */
  public int sampleCursor;

  /**
   * Сохранённая позиция курсора на вкладке 2.
   */
  public int playlistCursor;

  /**
   * Индекс активного курсора для текущей вкладки: upgradeCursor, sampleCursor или playlistCursor в зависимости от {@link #tab}.
   */
  public int cursor;

  /**
   * true, если идёт анимация прокрутки курсора — ввод временно игнорируется.
   */
  public boolean scrolling;

  /**
   * Счётчик прокрутки курсора, используется для анимации смещения при перемещении
   * между элементами. Устанавливается в {@code 200 * direction} при перемещении курсора и
   * каждый тик приближается к нулю на время кадра; анимация активна, пока не достигнет нуля.
   */
  public int scrollOffset;

  /**
   * Загружает графику вкладок, сбрасывает подсказку и курсоры и устанавливает начальную вкладку.
   *
   * @param world  игровой мир
   * @param layout текстовый слой
   * @param player состояние игрока
   */
  public final void open(DjScreen world, TextLayout layout, Level player) {
    layout.load(54); // загружаем графику вкладок

    hintShown = false;

    scrolling = false;

    playlistCursor = 0;
    sampleCursor = 0;
    upgradeCursor = 0;

    setTab(world, player, 0);
  }

  /**
   * Освобождает занятые при открытии ресурсы и очищает Canvas.
   *
   * @param layout текстовый слой, с которого освобождаются ресурсы
   */
  public final void close(TextLayout layout) {
    layout.resetKeys(); // очищаем экран
    layout.unload(54);
  }

  public final boolean canAfford(Level player) {
    // A cost of 0 marks an unavailable item, so it is never affordable.
    return (costs[cursor] <= player.money) && (costs[cursor] != 0) && !empty;
  }

  /**
   * Обрабатывает нажатие клавиши в меню: переключение вкладок,
   * навигацию курсора и показ подсказок.
   *
   * @param world  игровой мир
   * @param layout текстовый слой
   * @param player состояние игрока
   * @param dt     время кадра в мс (используется для анимации скролла)
   * @param keyidx битовое поле нажатой клавиши
   */
  public final void handleInput(DjScreen world, TextLayout layout, Level player, int dt, int keyidx) {
    // обрабатываем перемещение курсора, если требуется
    if (scrolling) {
      // The offset decays toward zero by dt from either sign. For example, 200 with dt 50 takes
      // four calls.
      if (scrollOffset > 0) {
         scrollOffset = TextLayout.max(scrollOffset - dt, 0);
      } else {
         scrollOffset = TextLayout.min(scrollOffset + dt, 0);
      }
      scrolling = (scrollOffset != 0);
      // Key input is ignored while the scroll animation is running.
      keyidx = 0;
    }

    // Each action accepts two key codes.
    if ((keyidx == 0x02) || (keyidx == 0x2000)) {
      // следующая вкладка

      tab++;
      if (tab == 3) tab = 0;
      setTab(world, player, tab);
    } else if ((keyidx == 0x01) || (keyidx == 0x80)) {
      // предыдущая вкладка

      tab--;
      if (tab < 0) tab = 2;
      setTab(world, player, tab);
    } else if ((keyidx == 0x08) || (keyidx == 0x200)) {
      // предыдущий пункт

      moveCursor(-1);

      layout.playSound(934);
    } else if ((keyidx == 0x04) || (keyidx == 0x800)) {
      // следующий пункт

      moveCursor(1);

      layout.playSound(934);
    }
    if ((keyidx == 0) && !scrolling) {
      // показ подсказки для пункта

      if ((tab == 1) && !hintShown && !scrolling && !empty) {
        // On tab 1 the cursor runs 0..99, made of column cursor / 25 and row cursor % 25. The
        // stream id therefore works out to 944 + cursor.
        int row = cursor % 25;
        int col = cursor / 25;
        layout.playSound(944 + col*25 + row); // 944..1043
        hintShown = true;
      }
    } else {
      // сбрасываем признак показанной подсказки

      hintShown = false;
    }
  }

  /**
   * Отрисовывает текущую вкладку и её содержимое: заголовки вкладок,
   * строку текущего выбора, стоимость, описание и иконки.
   *
   * @param world  игровой мир
   * @param layout текстовый слой
   * @param player состояние игрока
   * @param x      левый пиксель области просмотра
   * @param y      верхний пиксель области просмотра
   */
  public final void draw(DjScreen world, TextLayout layout, Level player, int x, int y) {
      int width_halved  = layout.imageWidth(54) / 2;
      int height_halved = layout.imageHeight(54) / 2;

      // отрисовываем строчки заголовков
      for (int i = 0; i < 3; i++) {
         // ряд заголовков
         layout.drawImage((i == tab) ? 54 : 55,
            x, y + 13 + i*24, 9);

         // заголовок (шрифт зависит от того, выбрана ли вкладка)
         layout.setFont((i == tab) ? 120 : 121);
         layout.drawText(344 + i, x + width_halved, y + 13 + i*24 + height_halved,
                        0xffffff, 18);
      }

      int  areaWidth = layout.imageWidth(51);
      int  centerX = (areaWidth + 49) / 2 - 5;
      int  textShiftY = 0;
      int  textAreaWidth = 0;

      if (empty) {
         layout.setFont(120);
         layout.drawText(352, x + centerX, y + 30, 0xffffff, 18);
         return;
      }

      // рисуем текущий выбор

      layout.setClip(54, 0, (areaWidth - 5) - 54, 0);

      layout.setFont(121);

      if (tab == 0) {
         int iconWidth = layout.imageWidth(57)/count;

         textAreaWidth = areaWidth - 49 - 20 - iconWidth;

         layout.drawFrame(57, cursor, count, (x + 49 + 5),
                    (y + 30), 10);

         layout.formatStringInto(914, 347, 353 + cursor);
         // Text wider than its area is shifted up by half of fontHeight.
         textShiftY = (layout.textWidth(914) > textAreaWidth) ? ( (-layout.fontHeight) / 2) : 0;

         layout.drawText(914, (x + 49 + 5 + iconWidth + 5),
                         y + textShiftY + 30, 0xffffff, 255, 10,
                                textAreaWidth);
      } else if (tab == 1) {
         // несколько пунктов в линию вокруг текущего

         int drawn = 0;
         // The 200 start offset maps to 25 px, one icon step, and shrinks to 0 as the animation
         // ends.
         int scrolledX = centerX + (scrollOffset * 25) / 200;

         // Up to three available items to the left are drawn, and items with cost 0 are skipped.
         for (int i = cursor; (i > 0) && (drawn < 3); ) {
            i--;
            if (costs[i] != 0) {
               layout.drawFrame(59, world.sampleTier(i%25), 6,
                  x + scrolledX - (25*drawn + 25), y + 30, 18);
               drawn++;
            }
         }
         layout.drawFrame(58, world.sampleTier(cursor%25), 6,
            x + scrolledX, y + 30, 18);
         drawn = 0;
         // i++ runs before the body, so the scan starts at cursor + 1 and ends at count - 1.
         for (int i = cursor; (i++ < count-1) && (drawn < 3); ) {
            if (costs[i] != 0) {
               layout.drawFrame(59, world.sampleTier(i%25), 6,
                  x + scrolledX + (25*drawn + 25), y + 30, 18);
               drawn++;
            }
         }
      } else {
         layout.formatIntInto(914, 379, player.playlistMax + cursor + 1);
         layout.drawText(914, x + centerX, y + 30, 0xffffff, 18);
      }
      layout.setClip(0, 0, 0, 0);

      // стрелки
      if (available > 1) {
         layout.drawFrame(56, 0, 2, x + 49, y + 30, 18);
         layout.drawFrame(56, 1, 2, x + areaWidth - 5,
                    y + 30, 18);
      }

      // рисуем описание

      if (tab == 0) {
         int descWidth = areaWidth - 54;
         int lineCount = layout.textHeight(360 + cursor, 121, descWidth) / layout.fontHeight;
         // This centres the text block vertically. For example, 3 lines with fontHeight 10 gives
         // -10.
         int offsetY = -((lineCount - 1) * layout.fontHeight) / 2;

         layout.drawText(360 + cursor, x + 49 + 5,
                         y + 43 + offsetY + 30, 0xffffff, 255, 10, descWidth);
      } else if (tab == 1) {
         int cellRow = cursor % 25;
         int tier = world.sampleTier(cellRow);
         int cellCol = cursor / 25;
         layout.formatThreeStrings(914, 349 + (world.slotTable[cellCol][cellRow]-2),
                    (727+cellRow*4+cellCol), (367+tier), (373+cellCol));
         layout.drawText(914, x + 49 + 5,
                        y + 43 + 30 - layout.fontHeight / 2,
                        0xffffff, 10);
      } else {
         layout.formatIntInto(914, 378, player.playlistMax);
         layout.drawText(914, x + 49 + 5,
                        y + 43 + 30, 0xffffff, 10);
      }

      // рисуем стоимость

      if (canAfford(player)) {
         layout.setFont(120);
      } else {
         layout.setFont(121);
      }
      layout.formatIntInto(914, 348, costs[cursor]);
      layout.drawText(914, x + 49 + 5, y + 43 + 30 + 35,
                     0xffffff, 10);
  }

  /**
   * Покупает текущий пункт (cursor) с текущей вкладки за монеты игрока:
   * применяет покупку в зависимости от вкладки и списывает стоимость.
   *
   * @param world  игровой мир
   * @param player состояние игрока
   */
  public final void buy(DjScreen world, Level player) {
    if (canAfford(player)) {
      world.screen.playSound(934);
      // Coins are deducted before the purchase is applied. setTab then recomputes the costs, so
      // the bought item drops to 0.
      player.money -= costs[cursor];

      // применяем изменения
      switch (tab) {
       case 0:
        player.unlockStyle(cursor);
        break;
       case 1:
        player.unlockSample(world, cursor/25, cursor%25);
        world.screen.resetKeys();
        hintShown = false;
        break;
       case 2:
        player.playlistMax += cursor + 1;
        playlistCursor = 0;
        break;
      }
      setTab(world, player, tab); // обновляем вкладку
    }
  }

  /**
   * Переключает видимую вкладку в меню: пересчитывает доступные позиции, их стоимость
   * (в монетах) и корректирует курсор, если текущий пункт стал недоступным.
   *
   * @param world  игровой мир
   * @param player состояние игрока
   * @param index  индекс вкладки (0, 1 или 2)
   */
  public final void setTab(DjScreen world, Level player, int index) {
    tab = index;
    switch (tab) {
     case 0: {
      // определяем, сколько улучшений ещё доступны
      empty = true;
      available = 0;
      cursor = upgradeCursor;

      count = 7;
      // Upgrade costs. An item is offered only while its unlocked entry is 0.
      int[] upgradeCosts = {500, 1500, 4000, 4000, 500, 500, 1500};
      for (int i = 0; i < count; i++) {
        if (player.unlocked[i] == 0) {
          costs[i] = upgradeCosts[i];
          empty = false;
          available++;
        } else {
          costs[i] = 0;
        }
      }
      break; }
     case 1: {
      empty = true;
      available = 0;
      cursor = sampleCursor;
      count = 100;
      for (int i = 0; i < count; i++) {
        int col = i / 25;
        int row = i % 25;

        if (player.isUnlocked(world, col, row)) {
          // For example, cell type 3 costs (3 - 1) * 1000 = 2000.
          costs[i] = ((world.slotTable[col][row]-1)*1000);
          empty = false;
          available++;
        } else {
          costs[i] = 0;
        }
      }
      break; }
     case 2: {
      int cost = 0;
      int[] costTable = {500, 1000, 2000, 3000, 4000, 5000};

      empty = true;
      available = 0;
      cursor = playlistCursor;

      count = 12-player.playlistMax; // max next level is 12
      for (int i = 0; i < count; i++) {
        // j indexes the cost table, and entries past index 5 reuse 5000. Costs accumulate, so
        // level 6 gives 500 and then 1500.
        int j = player.playlistMax-6+i;
        cost += (j < 6) ? costTable[j] : costTable[5];

        costs[i] = cost; // стоимость накапливается
        empty = false;
        available++;
      }
      break; }
    }

    // перемещаем курсор на доступный пункт, если текущий недоступен
    if (costs[cursor] == 0) {
      moveCursor(1);
    }
  }

  /**
   * Перемещает курсор на {@code direction} позиций в пределах [0, count) с переносом.
   * Пропускает недоступные (стоимость 0) элементы. При перемещении задаёт
   * {@code scrollOffset = 200 * direction} для плавной анимации и запускает её
   * ({@code scrolling = true}), если курсор реально сдвинулся.
   *
   * @param direction +1 или -1
   */
  public final void moveCursor(int direction) {
    if (empty) return;

    int start = cursor;

    // This ends only because a nonzero cost exists, which is guaranteed because empty is false.
    // Indices wrap at both ends.
    do {
      cursor += direction;
      if (cursor < 0) { cursor = count-1; }
      else if (cursor >= count) { cursor = 0; }
    } while (costs[cursor] == 0);

    if (tab == 0) upgradeCursor = cursor;
    if (tab == 1) sampleCursor = cursor;
    if (tab == 2) playlistCursor = cursor;

    // scrolling stays false when the only available item is the current one.
    scrolling = (cursor != start);
    if (scrolling) {
      scrollOffset = 200 * direction; // начальное смещение анимации прокрутки
    }
  }
}
