package com.ea.simsdj;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.DjScreen;

/**
 * Игровое приложение (MIDlet) — тонкая обёртка.
 * <p>
 * Отвечает только за жизненный цикл J2ME MIDlet:
 * создание Canvas, запуск двух потоков (анимации и обновления логики),
 * обработку паузы/фокуса и показ экрана загрузки с индикатором.
 * Вся игровая логика делегирована классу {@link DjScreen}.
 * <p>
 * Потоки:
 * <ul>
 *   <li>поток обновления — вызывает {@link DjScreen#update(int)} с временем, прошедшим с прошлой итерации;</li>
 *   <li>поток анимации — раз в ~10 мс обновляет фазу индикатора и при необходимости запрашивает перерисовку.</li>
 * </ul>
 */
public final class main extends MIDlet implements CommandListener {

  public main instance = null;     // ссылка на себя
  public Canvas gameCanvas = null; // игровой холст
  public Display display = null;   // display (общий менеджер вывода)

  public DjScreen engine = null; // игровой движок (логика+рендер)

  public boolean running = false;             // игра инициализирована и работает?
  public static boolean paused = false;       // игра на паузе (холст скрыт)

  public boolean repaintPending = false;      // перерисовку запросил поток анимации
  public boolean painting = false;            // выполняется рисование?

  public int stage = 0;                       // 0 - поток обновления логики запущен, 1 - игра загружена, 2 - завершение всех потоков
  public int animFrame = 0;                   // фаза анимации загрузки

  public boolean wasVisible = false;          // предыдущее состояние видимости
  public boolean visible = false;             // текущее состояние видимости Canvas

  public int maxFreeMemory = 0; // объём свободной памяти после её последнего роста
  public int lastFreeMemory = 0;

  /**
   * startApp runs on first launch and again on every resume. instance doubles as the "already
   * initialised" mark, so the canvas and both threads are created only once.
   */
  @Override public final void startApp() {
    if (instance == null) {
      instance = this;
      if (!initGame()) quit();
    } else {
      // On resume, the current displayable is set again to bring the application back to the
      // foreground.
      display = Display.getDisplay(instance);
      // вернуться в приложение
      Displayable d = display.getCurrent();
      if (d != null) display.setCurrent(d);
    }
  }

  @Override public final void pauseApp() {
  }

  /**
   * The paused check means engine.pause runs only once per transition, however many times this is
   * called.
   */
  public final synchronized void pauseGame() {
    if (!paused) {
      paused = true;
      if (engine != null) engine.pause();
    }
  }

  public final synchronized void resumeGame() {
    if (paused) {
      // The engine is resumed before paused is cleared, so painting and key handling stay off
      // until the engine has resumed.
      if (engine != null) engine.resume();
      paused = false;
    }
  }

  @Override public final void destroyApp(boolean unconditional) {
    // Clearing running makes the update loop leave at its next check. That loop then sets stage 2,
    // which stops the animation thread.
    running = false;
    if (engine != null) {
      engine.stop();
      engine = null;
    }
  }

  @Override public final void commandAction(Command cmd, Displayable display) {
  }

  /**
   * Создаёт игровой холст и игровые потоки.
   */
  public final boolean initGame() {
    gameCanvas = new Canvas() {
      public Image buffer = null; // буфер для рисования (вместо двойной буферизации средствами LCDUI)

      {
        setFullScreenMode(true); // устанавливаем полноэкранный режим

        // The off-screen image is created only when the platform does not double-buffer. paint
        // then draws into it and copies it to the screen once at the end.
        if (!isDoubleBuffered()) buffer = Image.createImage(getWidth(), getHeight());
      }

      @Override
      public final void hideNotify() { visible = false; }
      @Override
      public final void showNotify() { visible = true; }

      @Override
      public final void paint(Graphics g) {
        // The painting flag skips a paint that starts while another is still in progress. While
        // paused, nothing is drawn.
        if (paused || painting) return;
        painting = true;

        // The real screen Graphics is kept here because g may be replaced by the buffer's
        // Graphics.
        Graphics screen = g;
        // рисуем в буфер, если не поддерживается двойная буферизация
        if (buffer != null) g = buffer.getGraphics();

        if (running && engine != null) {
          // The engine draws through this Graphics, so it has to be set on every paint before
          // rendering.
          engine.screen.canvas.graphics = g;
          if (repaintPending) engine.drawStatus(animFrame);
          else                engine.render();
        } else {
          // показываем экран загрузки в начале игры
          int w = getWidth(), h = getHeight();

          g.setColor(0x000000); g.fillRect(0, 0, w, h);

          if (repaintPending) {
            final int barX = 0x00;
            final int barWidth = w;
            final int barHeight = 0x05;
            final int sliderShift = 0x1e;
            final int sliderWidth = 15;

            // фон индикатора загрузки
            g.setColor(0x808080); g.fillRect(barX, h - barHeight, barWidth, barHeight);

            // анимированный ползунок
            g.setColor(0xffffff);
            // The 15 px slider starts at w/2 - 30 and moves 15 px per phase, since animFrame is
            // 0..3. For w = 176 its x is 58, 73, 88 or 103.
            g.fillRect(barX + w/2 - sliderShift + (sliderWidth * animFrame), h - barHeight, sliderWidth, barHeight);
          }
        }
        // отладочный вывод памяти (отключён)
        if (engine != null) {
          engine.toggled = false;
          if (engine.toggled && (engine.screen.counter == 0)) {
            final int y = 0x00;
            int totalMemory = (int) Runtime.getRuntime().totalMemory();
            int freeMemory = (int) Runtime.getRuntime().freeMemory();
            // maxFreeMemory changes only when free memory has grown since the previous sample.
            if (freeMemory > lastFreeMemory) maxFreeMemory = freeMemory;
            lastFreeMemory = freeMemory;

            final int memoryBarWidth = getWidth();
            final int memoryBarLeft = 0;
            final int memoryBarTop = y;
            // The blue bar is scaled to the canvas width. For example, 512 KB free of 1024 KB
            // total on a 176 px canvas gives 88 px.
            final int memoryBarWidthMax = (maxFreeMemory * memoryBarWidth / totalMemory);
            final int memoryBarHeight = 0x14;

            g.setClip(memoryBarLeft, y, memoryBarWidth, memoryBarHeight);

            // красный: всего
            g.setColor(0xff0000); g.fillRect(memoryBarLeft, memoryBarTop, memoryBarWidth, memoryBarHeight);

            // синий: свободно после последнего роста
            g.setColor(0x0000ff); g.fillRect(memoryBarLeft, memoryBarTop, memoryBarWidthMax, memoryBarHeight);

            // белый текст
            g.setColor(0xffffff);

            // всего
            g.drawString((totalMemory/1024)+"", memoryBarWidth, y, Graphics.RIGHT|Graphics.TOP);

            // свободно после последнего роста
            g.drawString((maxFreeMemory/1024)+"", memoryBarWidthMax, y, Graphics.LEFT|Graphics.TOP);

            // осталось свободно сейчас
            g.drawString((freeMemory/1024)+"", memoryBarLeft, y, Graphics.LEFT|Graphics.TOP);
          }
        }
        // The buffer is copied to the screen in one step, after everything has been drawn into it.
        if (buffer != null) screen.drawImage(buffer, 0, 0, Graphics.LEFT|Graphics.TOP);
        painting = false;
      }

      public final void handleKey(int key, boolean pressed) {
        if (running && !paused && (engine != null)) engine.forwardKey(key, pressed);
      }

      @Override
      public final void keyPressed(int key) { handleKey(key, true); }
      @Override
      public final void keyReleased(int key) { handleKey(key, false); }
    };
    display = Display.getDisplay(instance); // display
    display.setCurrent(gameCanvas);         // отображаем окно

    // поток анимации загрузки
    Runnable task = new Runnable() {
      public final void run() {
        try {
          // One phase per 100 ms, so the four phases repeat every 400 ms.
          final int period = 100; // период анимации
          int time = 0;
          int last = (int) System.currentTimeMillis();
          int now = 0;
          int dt = 0;
          // анимируем до завершения работы
          while (stage != 2) {
            Thread.sleep(10);
            now = (int) System.currentTimeMillis();
            dt = now - last;
            last = now;
            // If the clock goes backwards, the step is treated as zero.
            if (dt < 0) dt = 0;
            // Capping the step means a delayed iteration advances the animation by at most one
            // phase.
            time += min(dt, period); // ограничиваем шаг, если итерации задерживаются
            // For example, time 250 gives phase 2 and time 450 gives phase 0.
            animFrame = (time / period) % 4;
            // While the engine is loading or paused, this thread drives repaints itself so the
            // loading indicator keeps moving.
            if ((engine == null) || (engine.screen == null) || paused) {
              repaintPending = true;
              gameCanvas.repaint();
              gameCanvas.serviceRepaints();
            } else if (engine.screen.counter != 0) {
              if ((time > 0) && gameCanvas.isShown()) {
                repaintPending = true;
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
              }
            } else {
              repaintPending = false;
              time = 0;
            }
          }
        } catch (Throwable e) { e.printStackTrace(); }
      }
    };
    Thread animationThread = new Thread(task); animationThread.setPriority(Thread.NORM_PRIORITY);
    animationThread.start();

    // поток обновления игры
    task = new Runnable() {
      public final void run() {
        stage = 0;
        int dt = 0;
        int cycleEnd = 0;
        int now = 0;
        boolean nowVisible = false;
        cycleEnd = (int) System.currentTimeMillis();
        try {
          while (true) {
            // Engine creation is retried on every pass until load returns true. update is never
            // reached before that. Once loaded (stage 1), an engine cleared by destroyApp is not
            // created again: the loop ends at the running check.
            if ((engine == null) && (stage == 0)) {
              {
                engine = new DjScreen();
                if ((engine != null) && engine.load(instance)) {
                  running = true;   // инициализация
                  stage = 1;
                }
              }
              continue;
            }

            // running becomes false either through destroyApp or when update returns false.
            if (!running) break; // выходим из цикла и завершаем приложение

            // определяем фактическое время, потраченное на выполнение итерации
            now = (int) System.currentTimeMillis();
            dt = now - cycleEnd;
            if (dt < 0) dt = 0;
            cycleEnd = now;

            // синхронизированная обработка паузы и возобновления работы
            nowVisible = visible;
            synchronized (this) {
              // wasVisible holds the last visibility that was acted on. A change to hidden pauses
              // the game, and a change to visible resumes it.
              if (nowVisible != wasVisible) {
                if (wasVisible) { // ставим на паузу
                  pauseGame();
                } else { // возобновляем работу
                  resumeGame();
                }
                wasVisible = nowVisible;
              }
            }
            if (nowVisible) {
              // обновляем состояние игры
              running = engine.update(dt);

              if (running && !paused) {
                // обработка анимации в очереди
                if (engine.screen.canvas.pendingFrames != 0) {
                  engine.checkReady();
                  if (engine.screen.canvas.pendingFrames == 0) {
                    // The music runs now, from timer 0: the next step is measured from here.
                    cycleEnd = (int) System.currentTimeMillis();
                  }
                }

                // обновляем игровой экран
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
              }
            } else {
               // холст скрыт: ждём с небольшой задержкой
               Thread.sleep(200);
            }
            // Yielding gives the animation thread and UI events a turn between iterations.
            Thread.yield();
         }
       } catch (Throwable e) { e.printStackTrace(); }
       // Stage 2 ends the animation thread's loop before the application quits.
       stage = 2;
       instance.quit();
    }};
    Thread refreshThread = new Thread(task);

    // The update thread runs at maximum priority, above the animation thread at normal priority.
    refreshThread.setPriority(Thread.MAX_PRIORITY);
    refreshThread.start();

    // The first repaint shows the loading screen before either thread has drawn anything.
    gameCanvas.repaint();
    gameCanvas.serviceRepaints();

    return true;
  }

  /**
   * Завершает работу приложения.
   */
  public final void quit() {
    destroyApp(true);
    notifyDestroyed(); // уничтожаем себя
  }

  public static final int min(int a, int b) { return a < b ? a : b; }
}
