/*
 * Runs a game on its own thread over a full-screen canvas. The thread waits until the canvas is
 * first shown, then each frame handles resizes and pause/resume requests, paces time, calls the
 * subclass's update, runs audio, and repaints, waiting up to 250 ms for paint to call render. Key
 * events from the UI thread fill one of two per-slot byte arrays under keyLock, and swapBuffers
 * exchanges them once per frame. Also provided: bit-packed level decoding through overridable
 * callbacks, big-endian reading and writing on shared static byte buffers, a string table loader,
 * and record-store persistence in 4096-byte records.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvasBase extends FullCanvas implements Runnable {
   /**
    * Set to this canvas by the constructor. Cleared only when the run loop exits by its loop
    * condition.
    */
   public static GameCanvasBase instance;
   static Thread thread;
   private static Painter painter;
   /**
    * Lifecycle code shared with the game thread: 0 on construction, 3 once run has started, 4
    * after shutdown, which ends the loop. Pause and resume requests are queued only while it is 3.
    */
   private static volatile byte state;
   /**
    * Set by showNotify. run sleeps in 50 ms steps until it is true.
    */
   private static volatile boolean visible;
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Maps action slot to key code. Unmapped slots hold 0, and updateKeys ignores key code 0, so
    * they never match.
    */
   private static final int[] keyActions;
   private static byte actionMask;
   private static int baseValue;
   private long lastTickTime;
   AudioPlayer audioPlayer;
   boolean savedSoundOn;
   boolean paused;
   private boolean initialized;
   boolean soundOn;
   private boolean restoreFlag;
   private boolean reloadFlag;
   private boolean sizeDirty;
   private byte[] stringData;
   private char[] stringOffsets;
   private String[] stringCache;
   private TextRenderer textRenderer;
   /**
    * Shared big-endian read buffer. Every read method advances inputPos by the bytes it consumes
    * and does no bounds checking beyond the array's own.
    */
   public static byte[] inputData;
   public static int inputPos;
   private DataInputStream bitStream;
   private int currentByte;
   private int bitsLeft;
   /**
    * Copy of repaintRequested taken just before a paint. When true, paint also fills the black
    * bars outside the view.
    */
   private volatile boolean wasDirty;
   private volatile boolean repaintRequested;
   /**
    * Set by the run loop before repaint and cleared by paint after render. The loop polls it to
    * know the frame was drawn.
    */
   private volatile boolean painting;
   private boolean resumePending;
   private long resumeTimer;
   private volatile long pendingTimestamp;
   /**
    * Shared write buffer. Callers must size outputData for what they write, since nothing grows
    * it.
    */
   public static byte[] outputData;
   public static int outputPos;
   private boolean anyPress;
   private boolean prevAnyPress;
   /**
    * Per-slot bytes: bit 64 means held, the low six bits count presses (saturating at 63), and
    * -128 marks a release. The UI thread writes nextKeys and the game reads currentKeys.
    */
   private byte[] currentKeys;
   private byte[] nextKeys;
   private int frameIndex;
   /**
    * Holds 1 when the mask is stale. computeKeyMask never sets bit 0, so 1 cannot be a real mask.
    */
   private int cachedMask;
   private int spareCounter;
   private int frameDelta;
   private int minFrameMs;
   private int maxFrameMs;
   private int minFrameSetting;
   private int maxFrameSetting;
   private int viewWidth;
   private int viewHeight;
   private int offsetX;
   private int offsetY;
   /**
    * The last size passed to updateViewport, kept so a screen size change can re-centre the same
    * view. -1 means full screen.
    */
   private int requestedWidth;
   private int requestedHeight;
   /**
    * Queued pause (1) or resume (2) request, or -1 for none. It is written from the UI thread
    * under the thread object's monitor.
    */
   private volatile int pendingState;
   private int currentState;
   private long startTime;
   private boolean resetTiming;
   /**
    * Running sum of how far frames ran under minFrameMs, clamped to ±500. updateFrameTiming sleeps
    * it off once it passes 40.
    */
   private int lagAccumulator;
   private final Object eventLock;
   /**
    * Guards both key arrays and the press flags between key callbacks and the game thread.
    */
   private Object keyLock;
   protected MIDlet midlet;

   /**
    * The game thread starts before the remaining setup finishes. This is safe only because run
    * blocks until showNotify sets visible.
    */
   public GameCanvasBase(MIDlet midletObj) {
      super();
      this.keyLock = new Object();
      this.currentKeys = new byte[64];
      this.nextKeys = new byte[64];
      this.frameIndex = 1;
      this.cachedMask = 1;
      this.spareCounter = 1;
      this.eventLock = new Object();
      this.frameDelta = 10;
      this.minFrameMs = 10;
      this.maxFrameMs = 100;
      this.minFrameSetting = this.minFrameMs;
      this.maxFrameSetting = this.maxFrameMs;
      this.requestedWidth = -1;
      this.requestedHeight = -1;
      this.pendingState = -1;
      this.currentState = 2;
      this.startTime = System.currentTimeMillis();
      instance = this;
      this.midlet = midletObj;
      state = 0;
      visible = false;
      thread = new Thread(this);
      thread.start();
      this.computeFrameLimits();
      this.onConstructed();
      this.updateScreenSize();
   }

   private void onConstructed() {
   }

   private void updateHooks() {
   }

   private final void beforeAudioRun() {
   }

   private void onStartup() {
   }

   private void onPreRun() {
   }

   private void onRunInit() {
   }

   private void onSuspend() {
   }

   /**
    * Setting state 4 ends the run loop. Nulling thread makes handlePauseState return and makes
    * requestState store requests without locking.
    */
   private void shutdown() {
      state = 4;
      thread = null;
      ResourceLoader.clearCache();
      if (this.audioPlayer != null) {
         this.audioPlayer.shutdown();
      }

   }

   private void onLayout() {
   }

   private void onViewChanged() {
   }

   /**
    * sizeChanged only marks sizeDirty from the UI thread, and the size is reread here on the game
    * thread.
    */
   private void handleResize() {
      if (this.sizeDirty) {
         if (this.updateScreenSize()) {
            this.setState(4);
         }

         this.sizeDirty = false;
      }

   }

   /**
    * Both branches store 640×360 whatever the canvas reports, so this returns true only while the
    * stored size differs from that. In practice that is the first call. The viewport is then
    * recomputed with the last requested view size.
    */
   private boolean updateScreenSize() {
      boolean changed = false;
      if (this.getWidth() == 640 && this.getHeight() == 360) {
         changed = screenWidth != 640 || screenHeight != 360;
         if (changed) {
            screenWidth = 640;
            screenHeight = 360;
         }
      } else {
         changed = screenWidth != 640 || screenHeight != 360;
         if (changed) {
            screenWidth = 640;
            screenHeight = 360;
         }
      }

      if (changed) {
         this.updateViewport(this.requestedWidth, this.requestedHeight);
      }

      return changed;
   }

   /**
    * Applies the default settings once under this object's lock. Later calls do nothing, and the
    * flag argument is not used.
    */
   void initOnce(boolean flag) {
      synchronized(this) {
         if (!this.initialized) {
            this.initialized = true;
            this.soundOn = true;
            this.restoreFlag = true;
            this.reloadFlag = true;
         }
      }
   }

   /**
    * A request is always handled as a pause first: even a resume request mutes sound and enters
    * state 1 if the canvas is not already paused. A resume then waits while the canvas is hidden,
    * and once shown waits until 750 ms have passed since the request. A newer request arriving
    * meanwhile is picked up by the outer loop.
    */
   private void handlePauseState() {
      while(true) {
         while(this.pendingState != -1) {
            if (this.currentState != 1) {
               if (this.audioPlayer != null) {
                  this.audioPlayer.stopSound(-1);
               }

               if (!this.paused) {
                  this.paused = true;
                  this.initOnce(false);
                  // soundOn is saved only on the first pause, and tickPause restores it on
                  // resume.
                  this.savedSoundOn = this.soundOn;
                  this.soundOn = false;
               }

               this.setState(1);
               this.currentState = 1;
            }

            Thread t = thread;
            if (t == null) {
               return;
            }

            // Clearing happens under the same monitor requestState writes with, so a resume queued
            // at that moment is not lost.
            synchronized(t) {
               if (this.pendingState == 1) {
                  this.pendingState = -1;
               }
            }

            while(this.pendingState == 2 && !this.isShown()) {
               sleepMs(50);
            }

            while(this.pendingState == 2 && this.isShown()) {
               if ((int)(System.currentTimeMillis() - this.pendingTimestamp) < 750) {
                  sleepMs(250);
               } else {
                  synchronized(t) {
                     if (this.pendingState != 2) {
                        break;
                     }

                     this.pendingState = -1;
                  }

                  this.resumePending = true;
                  // Starting at 500 makes tickPause try startTone on the first frame after
                  // resuming.
                  this.resumeTimer = 500L;
                  if (this.audioPlayer != null) {
                     this.audioPlayer.stopSound(-1);
                  }

                  this.setState(2);
                  this.currentState = 2;
                  break;
               }
            }
         }

         return;
      }
   }

   /**
    * Sets frameDelta to the elapsed time since the last tick, at least minFrameMs and at most
    * maxFrameMs. With defaults, a 300 ms stall yields 100. Frames shorter than minFrameMs add
    * their shortfall to lagAccumulator. Example: minFrameMs 10, elapsed 4 gives error 6. If that
    * lifts the sum to 42, it becomes 46, the thread sleeps 46 / 8 = 5 ms, and about 9 ms of real
    * elapsed time is subtracted, leaving 37.
    */
   private void updateFrameTiming() {
      long now = this.now();
      // After a reset, such as a state change or a hidden frame, the time away is not counted as
      // one long frame.
      if (this.resetTiming) {
         this.resetTiming = false;
         this.frameDelta = this.minFrameMs;
         this.lagAccumulator = 0;
      } else {
         int elapsed = (int)(now - this.lastTickTime);
         int target = elapsed;
         if (elapsed < this.minFrameMs) {
            target = this.minFrameMs;
         }

         if (elapsed < 0) {
            elapsed = 0;
         }

         int error = target - elapsed;
         if (error > 250) {
            error = 250;
         } else if (error < -250) {
            error = -250;
         }

         this.lagAccumulator += error;
         if (this.lagAccumulator > 500) {
            this.lagAccumulator = 500;
         } else if (this.lagAccumulator < -500) {
            this.lagAccumulator = -500;
         }

         if (this.lagAccumulator > 40) {
            this.lagAccumulator -= -elapsed;
            sleepMs(this.lagAccumulator / 8);
            now = this.now();
            int actual = Math.max((int)(now - this.lastTickTime), 0);
            this.lagAccumulator += -actual;
         }

         if (target > this.maxFrameMs) {
            this.frameDelta = this.maxFrameMs;
         } else {
            this.frameDelta = target;
         }
      }

      // Taken after any sleep above, so the next frame measures from the post-sleep time.
      this.lastTickTime = now;
   }

   private final void onFrameStart() {
   }

   private final void tickPause() {
      if (this.resumePending && this.audioPlayer != null) {
         this.resumeTimer += this.frameDelta;
         // If startTone refuses, the attempt repeats every 500 ms of frame time.
         if (this.resumeTimer >= 500L) {
            this.resumeTimer = 0L;
            if (this.audioPlayer.startTone()) {
               this.resumePending = false;
               this.paused = false;
               this.audioPlayer.stopSound(-1);
               this.soundOn = this.savedSoundOn;
               this.setState(5);
            }
         }
      }

   }

   private long now() {
      return System.currentTimeMillis();
   }

   private void onFrameUpdate() {
   }

   /**
    * Binary search over array[0..high], with high inclusive. It returns the index of target, or
    * else the index where it would be inserted. Example: {2, 5, 9}, high 2, target 6: mid 1 moves
    * low to 2, mid 2 moves high to 1, and the result is 2.
    */
   static int findIndex(int[] array, int high, int target) {
      int low = 0;
      int mid;
      while(low <= high) {
         // Shift binds looser than +, so this is (low + high) / 2.
         mid = low + high >> 1;
         int midValue = array[mid];
         if (midValue < target) {
            low = mid + 1;
            continue;
         }

         if (midValue <= target) {
            return mid;
         }

         high = mid - 1;
      }

      return high + 1;
   }

   // Comb sort of the first count entries, ascending.
   public static void sortAscending(int[] values, int count) {
      // The gap shrinks by 197/256 (about 1/1.3) each pass. For count 10 the gaps are 7, 5, 3, 2,
      // 1. Passes at gap 1 repeat until none swaps. Counts 0 and 1 exit after one empty pass.
      int last = count - 1;
      boolean swapped;
      do {
         if (count != 1) {
            count = count * 197 >> 8;
         }

         swapped = false;
         int i = last - count;
         int j = last;
         // Compares pairs a gap apart, walking down from the end.
         while(i >= 0) {
            if (values[i] > values[j]) {
               int temp = values[i];
               values[i] = values[j];
               values[j] = temp;
               swapped = true;
            }

            --i;
            --j;
         }
      } while(swapped || count > 1);
   }

   /**
    * Decodes every string once so getString later reads only the cache. The raw bytes and offsets
    * are then released.
    */
   private void buildStringCache() {
      this.stringCache = null;
      if (this.stringData != null) {
         String[] cache = new String[this.stringOffsets.length - 1];

         for(int i = 0; i < cache.length; ++i) {
            cache[i] = this.getString(i);
         }

         this.stringCache = cache;
         this.stringData = null;
         this.stringOffsets = null;
      }

   }

   /**
    * Called from UI event threads. A press on a slot that is already held, such as auto-repeat, is
    * skipped. Every slot mapped to the code is updated.
    */
   private void updateKeys(int keyCode, boolean pressed) {
      if (keyCode != 0) {
         synchronized(this.keyLock) {
            if (pressed) {
               this.anyPress = true;
            }

            for(int i = 1; i < 64; ++i) {
               if (keyActions[i] == keyCode && (!pressed || (this.nextKeys[i] & 64) == 0)) {
                  this.updateKeySlot(i, pressed);
               }
            }

         }
      }
   }

   /**
    * On release the held bit is swapped for -128 but the press count is kept. A press and release
    * within one frame therefore still shows in isKeyPressed.
    */
   private void updateKeySlot(int idx, boolean pressed) {
      byte b = (byte)(this.nextKeys[idx] & 63);
      if (pressed) {
         if (b < 63) {
            ++b;
         }

         this.nextKeys[idx] = (byte)(64 | b);
         this.anyPress = true;
      } else if ((this.nextKeys[idx] & 64) != 0) {
         this.nextKeys[idx] = (byte)(-128 | b);
      }

   }

   /**
    * Realigns the stream after a section when the header's padding bit is set.
    */
   private void skipPadding() {
      this.readBits(6);
   }

   private void onBeforeSwap() {
   }

   private void onAfterSwap() {
   }

   /**
    * Orders the two settings so either may be set first. Example: settings 50 and 20 give min 20
    * and max 50. Min is kept at 0 or more and max at 1 or more.
    */
   private void computeFrameLimits() {
      this.minFrameMs = Math.min(this.minFrameSetting, this.maxFrameSetting);
      this.minFrameMs = Math.max(this.minFrameMs, 0);
      this.maxFrameMs = Math.max(this.minFrameSetting, this.maxFrameSetting);
      this.maxFrameMs = Math.max(this.maxFrameMs, 1);
   }

   /**
    * Decodes a bit-packed level, most significant bit first. It reads an 8-bit header whose top
    * bit enables 6-bit padding between sections, then three optional sections, each behind a flag
    * bit. Data goes out only through the on* callbacks, which do nothing here.
    */
   public final void loadLevel(int resourceId) {
      this.bitStream = ResourceLoader.openStream(resourceId);
      this.currentByte = 0;
      this.bitsLeft = 0;
      // Shifting left 24 moves bit 7 of the header into the sign bit.
      boolean padded = this.readBits(8) << 24 < 0;
      if (this.readFlag()) {
         this.onLevelBegin(this.readBits(10));
         if (padded) {
            this.skipPadding();
         }
      }

      int templateId;
      if (this.readFlag()) {
         templateId = this.readBits(8);
         int width = this.readBits(12);
         int adjX = this.readSignedBits(17);
         int adjY = this.readBits(10);
         int d = this.readBits(10);
         int type = !this.readFlag() ? -1 : this.readBits(10);
         int tileCount = this.readBits(12);
         // The seven values are passed in the order read, so the callback's parameter names do not
         // line up with them.
         this.onBlit(templateId, width, adjX, adjY, d, type, tileCount);
         char[] tiles = new char[tileCount + 1];
         int rowBits = this.readBits(4);

         for(int i = 0; i < tileCount; ++i) {
            // Tile indices are stored plus one, so the stored value 0 decodes to -1.
            int index = this.readBits(rowBits) - 1;
            int col = index % width;
            // Packs a tile as row in bits 12 and up and column plus one below. With width 8, index
            // 19 is row 2, column 3, giving (2 << 12) + 4 = 8196. tiles[0] stays 0, so map code 0
            // means no tile.
            tiles[i + 1] = (char)((index / width << 12) + 1 + col);
         }

         for(int i = 0; i < tileCount; ++i) {
            this.onCellSet(type, tiles[i + 1]);
         }

         if (padded) {
            this.skipPadding();
         }

         int dataWidth = this.readBits(12);
         int dataHeight = this.readBits(12);
         this.onMapSize(dataWidth, dataHeight);

         int bits;
         // Map cells use the bit length of tileCount. For 5 tiles (101 binary), each cell is 3
         // bits and indexes tiles, whose slot 0 means empty.
         for(bits = 0; tileCount > 0; tileCount >>= 1) {
            ++bits;
         }

         for(int y = 0; y < dataHeight; ++y) {
            for(int x = 0; x < dataWidth; ++x) {
               int tile = this.readBits(bits);
               this.onTileChanged(x, y, tiles[tile]);
            }
         }
      }

      if (this.readFlag()) {
         // This 16-bit value is reused as the row stride that splits each linear position into x
         // and y.
         templateId = this.readBits(16);
         int startX = this.readBits(10);
         int startY = this.readBits(10);
         int sets = this.readBits(10);
         int deltaBits = this.readBits(5);

         for(int s = 0; s < sets; ++s) {
            int opcode = this.readBits(10);
            int count = this.readBits(12);
            this.onLayerSetup(opcode, count);
            int[] coords = new int[count];
            int v = 0;

            // Positions are delta-coded and run cumulative. With stride 20, deltas 3 and 25 give
            // positions 3 and 28, which become (3, 0) and (8, 1) before the start offset is added.
            for(int i = 0; i < count; ++i) {
               v += this.readBits(deltaBits);
               coords[i] = v;
            }

            for(int i = 0; i < count; ++i) {
               this.onFill(opcode, startX + coords[i] % templateId, startY + coords[i] / templateId);
            }

            if (padded) {
               this.skipPadding();
            }
         }
      }

      this.bitStream = null;
   }

   public void onLevelBegin(int value) {
   }

   /**
    * Reads bitsNeeded bits, most significant first, pulling a new byte whenever the current one is
    * used up. Example: byte 0xB4 (10110100) with readBits(3) leaves bitsLeft 5 and returns (0xB4
    * >> 5) & 7 = 5. Read errors are swallowed and the previous byte value is reused.
    */
   public final int readBits(int bitsNeeded) {
      int result = 0;

      while(bitsNeeded > 0) {
         if (this.bitsLeft == 0) {
            try {
               this.currentByte = this.bitStream.read();
            } catch (Exception e) {
            }

            this.bitsLeft = 8;
         }

         int take = Math.min(bitsNeeded, this.bitsLeft);
         this.bitsLeft -= take;
         bitsNeeded -= take;
         result |= (this.currentByte >> this.bitsLeft & ~(-1 << take)) << bitsNeeded;
      }

      return result;
   }

   public final int readSignedBits(int bitCount) {
      // Sign-extends by moving the top read bit into bit 31 and shifting back. With 17 bits,
      // 0x1FFFF becomes -1.
      return this.readBits(bitCount) << 32 - bitCount >> 32 - bitCount;
   }

   public final boolean readFlag() {
      return this.readBits(1) == 1;
   }

   /**
    * Called once per frame by the game. The new current array keeps every press counted during the
    * frame, with the held bit forced on for any slot pressed at least once. The new next array
    * starts with only the held bits, so keys still held carry over.
    */
   public void swapBuffers() {
      synchronized(this.keyLock) {
         this.onBeforeSwap();
         byte[] temp = this.currentKeys;
         this.currentKeys = this.nextKeys;
         this.nextKeys = temp;

         for(int i = 0; i < 64; ++i) {
            this.nextKeys[i] = (byte)(this.currentKeys[i] & 64);
            if ((this.currentKeys[i] & 63) != 0) {
               this.currentKeys[i] = (byte)(this.currentKeys[i] | 64);
            }
         }

         this.prevAnyPress = this.anyPress;
         this.anyPress = false;
         this.frameIndex = 1;
         this.cachedMask = 1;
         this.spareCounter = 1;
         this.onAfterSwap();
      }
   }

   /**
    * Interrupts are ignored, and non-positive times return at once.
    */
   public static void sleepMs(int ms) {
      if (ms > 0) {
         if (ms >= 50) {
            Thread.yield();
         }

         try {
            Thread.sleep(ms);
         } catch (InterruptedException e) {
         }
      }

   }

   /**
    * Held keys get the release marker in nextKeys, so their held bit is clear and the next
    * physical press counts as new.
    */
   public void resetKeys() {
      synchronized(this.keyLock) {
         for(int i = 1; i < 64; ++i) {
            if ((this.currentKeys[i] & 64) != 0) {
               this.nextKeys[i] = -128;
            } else {
               this.nextKeys[i] = 0;
            }

            this.currentKeys[i] = 0;
         }

         this.anyPress = false;
         this.prevAnyPress = false;
         this.frameIndex = 1;
         this.cachedMask = 1;
         this.spareCounter = 1;
      }
   }

   public int getCachedMask() {
      if (this.cachedMask == 1) {
         this.cachedMask = this.computeKeyMask((byte)64);
      }

      return this.cachedMask;
   }

   /**
    * Returns the slot for 1 through 63, and -1 otherwise. Slot 0 is never read.
    */
   private int normalizeKey(int key) {
      if (key != 0 && key < 64 && key >= 0) {
         if (key < 0) {
            key = 63 - key;
         }
      } else {
         key = -1;
      }

      return key;
   }

   private byte getKeyBits(byte action) {
      int idx = this.normalizeKey(action);
      return idx >= 0 ? this.currentKeys[idx] : 0;
   }

   private boolean hasFlag(byte action, byte flag) {
      return (this.getKeyBits(action) & flag) != 0;
   }

   /**
    * Only slots 1 through 31 fit in the int mask, with bit i for slot i.
    */
   private int computeKeyMask(byte bitFlag) {
      int mask = 0;

      for(int i = 1; i < 32; ++i) {
         if ((this.currentKeys[i] & bitFlag) != 0) {
            mask |= 1 << i;
         }
      }

      return mask;
   }

   public static void appendInt(StringBuffer sb, int value) {
      appendInt(sb, value, 0);
   }

   public static void appendInt(StringBuffer sb, int value, int digits) {
      appendInt(sb, value, digits, sb.length());
   }

   /**
    * Inserts value in decimal at index, zero-padded to at least digits characters. Each digit is
    * inserted at the same index, lowest first, so earlier digits shift right. Example: 1234 with 6
    * digits gives "001234". At 65536 and above, StringBuffer.insert is used without padding.
    */
   public static void appendInt(StringBuffer sb, int value, int digits, int index) {
      if (value < 0) {
         value = -value;
         sb.insert(index, '-');
         ++index;
      }

      if (value < 65536) {
         do {
            // value / 10 by multiply and shift
            int q = value * 52429 >>> 19;
            // value - q * 10, built from shifts, is the remainder, which is the next digit.
            sb.insert(index, (char)(48 + (value - ((q << 3) + (q << 1)))));
            --digits;
            value = q;
         } while(value != 0);

         while(digits > 0) {
            --digits;
            sb.insert(index, '0');
         }
      } else {
         sb.insert(index, value);
      }

   }

   /**
    * One shared painter, created on first use.
    */
   public static Painter getPainter() {
      if (painter == null) {
         painter = new AlphaRectFiller();
      }

      return painter;
   }

   public static byte readByte() {
      return inputData[inputPos++];
   }

   public static boolean readBoolean() {
      return readByte() != 0;
   }

   /**
    * Big-endian. The second byte is masked so its sign does not spread.
    */
   public static short readShort() {
      return (short)(inputData[inputPos++] << 8 | inputData[inputPos++] & 255);
   }

   public static char readChar() {
      return (char)readShort();
   }

   public static int readInt() {
      return inputData[inputPos++] << 24 | (inputData[inputPos++] & 255) << 16 | (inputData[inputPos++] & 255) << 8 | inputData[inputPos++] & 255;
   }

   /**
    * Format: a 2-byte byte count, then that many UTF-8 bytes. inputPos moves past them after
    * decoding.
    */
   public static String readString() {
      char length = readChar();
      StringBuffer sb = new StringBuffer();
      StringPool.decodeUtf8(inputData, inputPos, length, sb, 0);
      inputPos += length;
      return sb.toString();
   }

   public static void writeByte(byte b) {
      outputData[outputPos++] = b;
   }

   public static void writeBoolean(boolean b) {
      writeByte((byte)(b ? 1 : 0));
   }

   public static void writeShort(short s) {
      outputData[outputPos++] = (byte)(s >> 8);
      outputData[outputPos++] = (byte)s;
   }

   public static void writeChar(char ch) {
      writeShort((short)ch);
   }

   public static void writeInt(int value) {
      outputData[outputPos++] = (byte)(value >> 24);
      outputData[outputPos++] = (byte)(value >> 16);
      outputData[outputPos++] = (byte)(value >> 8);
      outputData[outputPos++] = (byte)value;
   }

   /**
    * Writes a 2-byte byte count and then the encoding DataOutput.writeUTF uses: chars 1 to 127
    * take one byte, 0 and 128 to 2047 take two, and the rest take three. Example: 'é' (233)
    * becomes 0xC3 0xA9. The count is cast to char, so it must stay under 65536.
    */
   public static void writeUtf(String s) {
      int length = s.length();
      int byteLength = 0;

      int i;
      for(i = 0; i < length; ++i) {
         char c = s.charAt(i);
         if (c > 0 && c <= 127) {
            ++byteLength;
         } else if (c > 2047) {
            byteLength += 3;
         } else {
            byteLength += 2;
         }
      }

      writeChar((char)byteLength);

      // Fast path copying the leading ASCII run, which hands off to the general loop at the first
      // other char.
      for(i = 0; i < length; ++i) {
         char c = s.charAt(i);
         if (c <= 0 || c > 127) {
            break;
         }

         outputData[outputPos++] = (byte)c;
      }

      for(; i < length; ++i) {
         char c = s.charAt(i);
         if (c > 0 && c <= 127) {
            outputData[outputPos++] = (byte)c;
         } else if (c > 2047) {
            outputData[outputPos++] = (byte)(224 | c >> 12 & 15);
            outputData[outputPos++] = (byte)(128 | c >> 6 & 63);
            outputData[outputPos++] = (byte)(128 | c >> 0 & 63);
         } else {
            outputData[outputPos++] = (byte)(192 | c >> 6 & 31);
            outputData[outputPos++] = (byte)(128 | c >> 0 & 63);
         }
      }

   }

   public int getScreenWidth() {
      return screenWidth;
   }

   public int getScreenHeight() {
      return screenHeight;
   }

   public int getFrameDelta() {
      return this.frameDelta;
   }

   public void requestRepaint() {
      this.repaintRequested = true;
   }

   public void releaseResources() {
      ResourceLoader.clearCache();
   }

   public Image createImage(int width, int height, boolean alpha, int fill) {
      // When alpha is false, the alpha byte is forced to 0xFF so the image is opaque. Otherwise
      // fill's own alpha is used.
      return DirectUtils.createImage(width, height, !alpha ? -16777216 | fill : fill);
   }

   public TextRenderer getTextRenderer() {
      if (this.textRenderer == null) {
         this.textRenderer = new TextRenderer();
      }

      return this.textRenderer;
   }

   public int getTextHeight() {
      return this.getTextRenderer().getHeight();
   }

   public int charWidth(char c) {
      return this.getTextRenderer().charWidth(c);
   }

   public void setMessages(SpriteFrame[] frames) {
      this.getTextRenderer().setGlyphs(frames);
   }

   public void drawText(Graphics g, String text, int x, int y, int align) {
      this.getTextRenderer().drawString(g, text, x, y, align);
   }

   public void fillAlphaRect(Graphics g, int x, int y, int width, int height, int alpha) {
      getPainter().fill(g, x, y, width, height, alpha);
   }

   /**
    * The clip is set after the translate in paint, so it bounds the view in view coordinates.
    */
   public void applyClip(Graphics g) {
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
   }

   /**
    * A width or height of 0 or less means the full screen. The view is centred by halving the
    * leftover space. Example: screen 640, width 300 gives offsetX 170.
    */
   public void updateViewport(int width, int height) {
      this.repaintRequested = true;
      this.requestedWidth = width;
      this.requestedHeight = height;
      int screenW = getScreenWidth();
      int screenH = getScreenHeight();
      if (width <= 0) {
         width = screenW;
      }

      if (height <= 0) {
         height = screenH;
      }

      this.viewWidth = width;
      this.viewHeight = height;
      this.offsetX = screenW - width;
      this.offsetY = screenH - height;
      // Arithmetic shift rounds negatives down, so adding one first rounds toward zero: -3 gives
      // -1 rather than -2.
      if (this.offsetX < 0) {
         ++this.offsetX;
      }

      if (this.offsetY < 0) {
         ++this.offsetY;
      }

      this.offsetX >>= 1;
      this.offsetY >>= 1;
      this.onViewChanged();
   }

   void onPreRender() {
   }

   public final MIDlet getMIDlet() {
      return this.midlet;
   }

   /**
    * Pause and resume go through requestState, so they are handled on the game thread by
    * handlePauseState.
    */
   public final void hideNotify() {
      this.requestState(1);
   }

   public final void showNotify() {
      this.requestState(2);
      visible = true;
   }

   protected void sizeChanged(int w, int h) {
      this.requestRepaint();
      this.sizeDirty = true;
   }

   private int mapKey(int keyCode) {
      return keyCode;
   }

   protected void keyPressed(int keyCode) {
      this.updateKeys(this.mapKey(keyCode), true);
   }

   protected void keyReleased(int keyCode) {
      this.updateKeys(this.mapKey(keyCode), false);
   }

   protected void keyRepeated(int keyCode) {
   }

   /**
    * Draws only while the run loop is waiting with painting set. Calls arriving at other times are
    * dropped. If the canvas is hidden, a repaint is requested for a later frame instead.
    */
   public final void paint(Graphics g) {
      if (this.isShown() && g != null) {
         if (this.painting) {
            int screenWidth = getScreenWidth();
            int screenHeight = getScreenHeight();
            boolean resized = screenWidth != this.viewWidth || screenHeight != this.viewHeight;
            if (resized) {
               if (this.wasDirty) {
                  // Black bars around the centred view
                  int extra = screenHeight - this.viewHeight + 1;
                  extra >>>= 1;
                  g.setColor(-16777216);
                  if (extra > 0) {
                     if (this.offsetY > 0) {
                        g.fillRect(0, 0, screenWidth, this.offsetY);
                     }

                     g.fillRect(0, screenHeight - extra, screenWidth, extra);
                  }

                  extra = screenWidth - this.viewWidth + 1;
                  extra >>>= 1;
                  if (extra > 0) {
                     if (this.offsetX > 0) {
                        g.fillRect(0, this.offsetY, this.offsetX, this.viewHeight);
                     }

                     g.fillRect(screenWidth - extra, this.offsetY, extra, this.viewHeight);
                  }
               }

               g.translate(this.offsetX, this.offsetY);
            }

            this.applyClip(g);
            this.render(g);
            this.painting = false;
         }
      } else {
         this.repaintRequested = true;
      }

   }

   public abstract void render(Graphics g);

   public boolean clearStore(int id) {
      return this.saveStore(id, null);
   }

   /**
    * Replaces the store named by the decimal id. Any existing store is deleted first, so records
    * are numbered from 1. Data is split into 4096-byte records: 10000 bytes become 4096, 4096 and
    * 1808. Null data only deletes. Any failure returns false.
    */
   public boolean saveStore(int id, byte[] data) {
      boolean ok = true;
      String name = String.valueOf(id);
      RecordStore rs = null;

      try {
         String[] existing = RecordStore.listRecordStores();
         if (existing != null) {
            for(int i = 0; i < existing.length; ++i) {
               if (name.equals(existing[i])) {
                  RecordStore.deleteRecordStore(name);
                  break;
               }
            }
         }

         if (data != null) {
            rs = RecordStore.openRecordStore(name, true);
            int chunkSize = 4096;
            int recordCount = (data.length + chunkSize - 1) / chunkSize;
            int offset = 0;

            for(int i = 1; i <= recordCount; ++i) {
               int len = data.length - offset;
               if (len > chunkSize) {
                  len = chunkSize;
               }

               rs.addRecord(data, offset, len);
               offset += len;
            }
         }
      } catch (Throwable e) {
         ok = false;
      }

      if (rs != null) {
         try {
            rs.closeRecordStore();
         } catch (Throwable e) {
         }
      }

      return ok;
   }

   /**
    * Opens without creating, so a missing store ends in the catch and returns null. Records 1 to n
    * are joined in order, matching how saveStore numbers them.
    */
   public byte[] readStore(int id) {
      RecordStore rs = null;
      byte[] result = null;

      try {
         rs = RecordStore.openRecordStore(String.valueOf(id), false);
         if (rs != null) {
            int total = rs.getNumRecords();
            int totalSize = 0;

            for(int i = 1; i <= total; ++i) {
               totalSize += rs.getRecordSize(i);
            }

            result = new byte[totalSize];
            int cursor = 0;

            for(int i = 1; i <= total; ++i) {
               cursor += rs.getRecord(i, result, cursor);
            }
         }
      } catch (Throwable e) {
         result = null;
      }

      if (rs != null) {
         try {
            rs.closeRecordStore();
         } catch (Throwable e) {
         }
      }

      return result;
   }

   public final byte[] loadResource(int resId) {
      return ResourceLoader.readBytes(resId);
   }

   public final String getString(int index) {
      String result = null;
      if (this.stringCache != null) {
         result = this.stringCache[index];
      } else {
         char offset = this.stringOffsets[index];
         int length = this.stringOffsets[index + 1] - offset;
         if (this.stringOffsets[0] != 0) {
            length -= 2;
         }

         try {
            result = new String(this.stringData, offset, length, "UTF-8");
         } catch (Exception e) {
         }
      }

      return result;
   }

   /**
    * Resource format: a 2-byte string count, then per string a 2-byte length and its bytes.
    * stringData excludes the count and one length per string. Example: 3 strings leave 2 + 3 * 2 =
    * 8 bytes out. Offsets run cumulative, and a final entry ends the last string. An id of -1 only
    * clears.
    */
   public final void loadStrings(int resId) {
      this.stringCache = null;
      this.stringData = null;
      this.stringOffsets = null;
      ResourceLoader.touch();
      if (resId != -1) {
         try {
            DataInputStream stream = ResourceLoader.openStream(resId);
            this.stringOffsets = new char[stream.readShort() + 1];
            this.stringData = new byte[ResourceLoader.getSize(resId) - (this.stringOffsets.length << 1)];
            char offset = 0;

            int i;
            for(i = 0; i < this.stringOffsets.length - 1; ++i) {
               this.stringOffsets[i] = offset;
               short len = stream.readShort();
               if (len > 0) {
                  stream.readFully(this.stringData, offset, len);
               }

               offset = (char)(offset + len);
            }

            this.stringOffsets[i] = offset;
         } catch (Exception e) {
         }

         this.buildStringCache();
      }

   }

   public boolean platformRequest(String url) {
      return this.handlePlatformRequest(url);
   }

   /**
    * MIDlet.platformRequest returns true when the suite must exit before the request is served,
    * and state 3 then destroys the MIDlet.
    */
   public boolean handlePlatformRequest(String url) {
      boolean ok = true;
      if (this.audioPlayer != null) {
         this.audioPlayer.stopSound(-1);
      }

      try {
         if (this.getMIDlet().platformRequest(url)) {
            this.requestState(3);
         }
      } catch (Throwable e) {
         ok = false;
      }

      return ok;
   }

   public void onTileChanged(int x, int y, int index) {
   }

   public void onLayerSetup(int layerIndex, int count) {
   }

   public void onFill(int layerIndex, int x, int y) {
   }

   public void onMapSize(int width, int height) {
   }

   public void onBlit(int id, int srcX, int srcY, int destX, int destY, int width, int frame) {
   }

   public void onCellSet(int id, int cellIndex) {
   }

   public void setMaxFrameSetting(int maxFrameSetting) {
      this.maxFrameSetting = maxFrameSetting;
      this.computeFrameLimits();
   }

   public void setMinFrameSetting(int minFrameSetting) {
      this.minFrameSetting = minFrameSetting;
      this.computeFrameLimits();
   }

   /**
    * Outside state 4: 3 exits, values other than 1 and 2 go straight to setState, and 1 or 2 are
    * only queued, with a timestamp, while the loop runs in state 3.
    */
   public void requestState(int newState) {
      if (state != 4) {
         if (newState == 3) {
            this.setState(newState);
         } else if (newState != 1 && newState != 2) {
            this.setState(newState);
         } else if (state == 3) {
            Thread lock = thread;
            if (lock == null) {
               this.pendingState = newState;
               this.pendingTimestamp = System.currentTimeMillis();
            } else {
               synchronized(lock) {
                  this.pendingState = newState;
                  this.pendingTimestamp = System.currentTimeMillis();
               }
            }
         }
      }

   }

   /**
    * For 3, shutdown and notifyDestroyed run unless already shut down. For 0, 1 and 2, a full
    * repaint, a timing reset and a key reset are requested.
    */
   public void setState(int newState) {
      if (newState == 3) {
         if (state == 4) {
            return;
         }

         this.shutdown();
         this.midlet.notifyDestroyed();
      }

      if (newState == 0 || newState == 1 || newState == 2) {
         this.repaintRequested = true;
         this.resetTiming = true;
         this.resetKeys();
         this.onSuspend();
      }

   }

   public boolean isKeyDown(byte action) {
      return this.hasFlag(action, (byte)64);
   }

   /**
    * True when at least one press of the slot arrived during the frame before the last
    * swapBuffers.
    */
   public boolean isKeyPressed(byte slot) {
      return (this.getKeyBits(slot) & 63) != 0;
   }

   /**
    * Each visible frame does its work and then hands drawing to paint through the painting flag.
    * It keeps calling repaint and serviceRepaints until paint clears the flag, or gives up after
    * 250 ms or when hidden, requesting a full repaint next time. Hidden frames sleep 100 ms and
    * reset timing.
    */
   public final void run() {
      while(!visible) {
         sleepMs(50);
      }

      this.onPreRun();
      this.onLayout();
      this.onStartup();
      this.onRunInit();
      this.sizeDirty = false;
      this.updateScreenSize();
      state = 3;
      this.setState(0);

      while(state != 4) {
         this.handleResize();
         this.onFrameUpdate();
         this.onFrameStart();
         this.handlePauseState();
         if (this.isShown()) {
            this.updateFrameTiming();
            this.tickPause();
            this.updateHooks();
            this.onPreRender();
            this.update();
            // Checked after update and after audio so a shutdown triggered inside them stops the
            // frame before drawing.
            if (state == 4) {
               return;
            }

            if (this.audioPlayer != null && this.isShown()) {
               this.beforeAudioRun();
               this.audioPlayer.run();
            }

            if (state == 4) {
               return;
            }

            if (this.isShown()) {
               this.wasDirty = this.repaintRequested;
               this.repaintRequested = false;
               this.painting = true;
               long waitStart = System.currentTimeMillis();

               do {
                  this.repaint();
                  this.serviceRepaints();
                  if (!this.painting) {
                     break;
                  }

                  if ((int)(System.currentTimeMillis() - waitStart) > 250 || !this.isShown()) {
                     this.repaintRequested = true;
                     break;
                  }

                  Thread.yield();
                  if (!this.painting) {
                     break;
                  }

                  sleepMs(20);
               } while(this.painting);

               this.painting = false;
            }
         } else {
            sleepMs(100);
            this.resetTiming = true;
         }

         Thread.yield();
      }

      if (state == 4) {
         instance = null;
      }

   }

   public abstract void update();

   public boolean allowExit(boolean response) {
      return false;
   }

   final void onPointerDown(int x, int y, int screenWidth, long contentHeight) {
   }

   final void onPointerUp(int x, int y, int screenWidth, long contentHeight) {
   }

   final void onPointerDrag(int x, int y, int screenWidth, long contentHeight) {
   }

   protected void pointerDragged(int x, int y) {
      this.onPointerDrag(x, y, 0, 0L);
      super.pointerDragged(x, y);
   }

   protected void pointerPressed(int x, int y) {
      this.onPointerDown(x, y, 0, 0L);
      super.pointerPressed(x, y);
   }

   protected void pointerReleased(int x, int y) {
      this.onPointerUp(x, y, 0, 0L);
      super.pointerReleased(x, y);
   }

   static {
      // Slots 10 to 19 map to '0' to '9', slot 20 to '*' and slot 21 to '#', following the MIDP
      // numeric key codes. Slots 1 to 9 take the negative device codes listed.
      keyActions = new int[64];
      keyActions[1] = -1;
      keyActions[2] = -2;
      keyActions[3] = -3;
      keyActions[4] = -8;
      keyActions[5] = -4;
      keyActions[6] = -5;
      keyActions[7] = -6;
      keyActions[8] = -7;
      keyActions[9] = -10;
      for(int i = 0; i < 10; ++i) {
         keyActions[10 + i] = 48 + i;
      }

      keyActions[20] = 42;
      keyActions[21] = 35;
      actionMask = 63;
      baseValue = 1;
   }
}
