/*
 * Stand-in for the native emulator core (libmain). The real core emulates the console; this one
 * only plays its part for the front-end: it loads the game file it is given, draws a 256x240
 * picture made from that file and from the player's input (keys, overlay touches, tilt), paces
 * frames, makes a tone as sound, writes and reads state files, and keeps the last commands and
 * input it received (written into each state file). OpenGL ES and OpenSL ES output are not
 * rebuilt.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define SCR_W 256
#define SCR_H 240
#define LOG_SIZE 128
#define MAX_OVR 24
#define AUDIO_SIZE 16384

/* Joypad bits */
#define PAD_A      0x01
#define PAD_B      0x02
#define PAD_SELECT 0x04
#define PAD_START  0x08
#define PAD_UP     0x10
#define PAD_DOWN   0x20
#define PAD_LEFT   0x40
#define PAD_RIGHT  0x80
#define PAD_L      0x100
#define PAD_R      0x200
#define PAD_X      0x400

typedef struct { char name[32]; int x, y, w, h; } OvrRect;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int started, paused, frame, posX, posY, audioRate;
static int keyPad[2], touchPad, tiltPad, touchX[10], touchY[10], touchDown, cuesShown;
static int tiltJoy, tiltLimit, penCues, ffwd;
static int frameX, frameY, frameW, frameH;
static long frameTime;
static unsigned int romHash, phase;
static unsigned char rom[0x2000];
static int romSize;
static char romPath[1024], dataDir[1024];
static char commands[LOG_SIZE][1100];
static int logCount;
static OvrRect ovr[MAX_OVR];
static int ovrCount;
static short audio[AUDIO_SIZE];
static int audioHead, audioTail;

/** Remembers a command or an input event, keeping the last LOG_SIZE */
static void remember(const char *text)
{
  snprintf(commands[logCount % LOG_SIZE], sizeof(commands[0]), "%s", text);
  logCount++;
}

/** The joypad bits of all inputs together */
static int pressed(void) { return keyPad[0] | keyPad[1] | touchPad | tiltPad; }

static void resetMachine(void)
{
  frame = 0; posX = SCR_W/2 - 8; posY = SCR_H/2 - 8; frameTime = 0; phase = 0;
  audioHead = audioTail = 0;
}

/** Loads the game: keeps its first bytes (drawn on screen) and a hash of the whole file */
static void loadGame(const char *path)
{
  FILE *f = fopen(path, "rb");
  int c;
  romSize = 0; romHash = 2166136261u; romPath[0] = 0;
  if(!f) return;
  snprintf(romPath, sizeof(romPath), "%s", path);
  while((c = fgetc(f)) != EOF)
  {
    if(romSize < (int)sizeof(rom)) rom[romSize] = (unsigned char)c;
    romSize++;
    romHash = (romHash ^ (unsigned char)c) * 16777619u;
  }
  fclose(f);
  resetMachine();
}

/** The state file a bare "!freeze" or "!restore" uses: the game's name with ".sta" */
static void defaultStatePath(char *out, size_t size)
{
  char *slash, *dot;
  snprintf(out, size, "%s", romPath);
  slash = strrchr(out, '/'); dot = strrchr(out, '.');
  if(dot && (!slash || dot > slash)) *dot = 0;
  strncat(out, ".sta", size - strlen(out) - 1);
}

static void saveState(const char *path)
{
  char def[1100];
  FILE *f;
  int i;
  if(!path || !*path) { if(!romPath[0]) return; defaultStatePath(def, sizeof(def)); path = def; }
  f = fopen(path, "w");
  if(!f && dataDir[0] && strrchr(path, '/'))
  {
    /* Like the front-end, fall back to the data folder when the game's folder is not writable */
    snprintf(def, sizeof(def), "%s%s", dataDir, strrchr(path, '/'));
    f = fopen(def, "w");
  }
  if(!f) return;
  fprintf(f, "game=%s\nframe=%d\nx=%d\ny=%d\npad=%d\n", romPath, frame, posX, posY, pressed());
  for(i = logCount > LOG_SIZE? logCount - LOG_SIZE : 0; i < logCount; i++) fprintf(f, "%s\n", commands[i % LOG_SIZE]);
  fclose(f);
}

static void restoreState(const char *path)
{
  char def[1100], line[1100];
  FILE *f;
  if(!path || !*path) { if(!romPath[0]) return; defaultStatePath(def, sizeof(def)); path = def; }
  if(!(f = fopen(path, "r"))) return;
  while(fgets(line, sizeof(line), f))
  {
    sscanf(line, "frame=%d", &frame);
    sscanf(line, "x=%d", &posX);
    sscanf(line, "y=%d", &posY);
  }
  fclose(f);
}

/** Keeps an on-screen button's rectangle, sent as "+ovr_NAME=x,y,w,h" */
static void setOverlayButton(const char *arg)
{
  char name[32];
  int x, y, w, h, i;
  if(sscanf(arg, "%31[^=]=%d,%d,%d,%d", name, &x, &y, &w, &h) != 5) return;
  for(i = 0; (i < ovrCount) && strcmp(ovr[i].name, name); i++);
  if(i == MAX_OVR) return;
  if(i == ovrCount) ovrCount++;
  snprintf(ovr[i].name, sizeof(ovr[i].name), "%s", name);
  ovr[i].x = x; ovr[i].y = y; ovr[i].w = w; ovr[i].h = h;
}

static void command(const char *cmd)
{
  remember(cmd);
  if((cmd[0] != '!') && (cmd[0] != '+') && (cmd[0] != '-')) loadGame(cmd);
  else if(!strcmp(cmd, "!reset")) resetMachine();
  else if(!strncmp(cmd, "!freeze", 7)) saveState(cmd[7]? cmd + 8 : NULL);
  else if(!strncmp(cmd, "!restore", 8)) restoreState(cmd[8]? cmd + 9 : NULL);
  else if(!strncmp(cmd + 1, "ovr_", 4)) setOverlayButton(cmd + 5);
  else if(!strcmp(cmd + 1, "tiltjoy")) tiltJoy = cmd[0] == '+';
  else if(!strncmp(cmd + 1, "tiltlimit=", 10)) tiltLimit = cmd[0] == '+'? atoi(cmd + 11) : 0;
  else if(!strcmp(cmd + 1, "pencues")) penCues = cmd[0] == '+';
}

/** Joypad bits of a key code, 0 for keys the core does not use */
static int padBits(int keyCode)
{
  switch(keyCode)
  {
  case 19: return PAD_UP;
  case 20: return PAD_DOWN;
  case 21: return PAD_LEFT;
  case 22: return PAD_RIGHT;
  case 268: return PAD_UP|PAD_LEFT;
  case 269: return PAD_DOWN|PAD_LEFT;
  case 270: return PAD_UP|PAD_RIGHT;
  case 271: return PAD_DOWN|PAD_RIGHT;
  case 96: return PAD_A;
  case 97: return PAD_B;
  case 102: return PAD_L;
  case 103: return PAD_R;
  case 99: return PAD_X;
  case 108: return PAD_START;
  case 109: return PAD_SELECT;
  }
  return 0;
}

/** Joypad bits of a touch on the on-screen buttons the front-end reported */
static int touchBits(int x, int y)
{
  int i, bits = 0;
  for(i = 0; i < ovrCount; i++)
  {
    OvrRect *r = &ovr[i];
    int dx, dy;
    if((r->w <= 0) || (x < r->x) || (y < r->y) || (x >= r->x + r->w) || (y >= r->y + r->h)) continue;
    if(!strcmp(r->name, "firea")) bits |= PAD_A;
    else if(!strcmp(r->name, "fireb")) bits |= PAD_B;
    else if(!strcmp(r->name, "firel")) bits |= PAD_L;
    else if(!strcmp(r->name, "firer")) bits |= PAD_R;
    else if(!strcmp(r->name, "firex")) bits |= PAD_X;
    else if(!strcmp(r->name, "start")) bits |= PAD_START;
    else if(!strcmp(r->name, "select")) bits |= PAD_SELECT;
    else
    {
      /* Any other button is a direction pad: the touch's side of its centre gives the directions */
      dx = x - (r->x + r->w/2); dy = y - (r->y + r->h/2);
      if(dx < -r->w/6) bits |= PAD_LEFT; else if(dx > r->w/6) bits |= PAD_RIGHT;
      if(dy < -r->h/6) bits |= PAD_UP; else if(dy > r->h/6) bits |= PAD_DOWN;
    }
  }
  return bits;
}

/** Runs one frame: the player's square moves with the joypad, a tone is made */
static void runFrame(void)
{
  int pad = pressed(), i, n, half;
  if(pad & PAD_LEFT) posX -= 2;
  if(pad & PAD_RIGHT) posX += 2;
  if(pad & PAD_UP) posY -= 2;
  if(pad & PAD_DOWN) posY += 2;
  posX = (posX + SCR_W) % SCR_W; posY = (posY + SCR_H) % SCR_H;
  frame++;

  /* A square wave whose pitch is the game's and rises while A or B is held */
  if(audioRate > 0)
  {
    half = audioRate / (2 * (220 + romHash % 440 + (pad & (PAD_A|PAD_B)? 220 : 0)));
    for(n = audioRate / 60, i = 0; i < n; i++, phase++)
    {
      audio[audioHead] = (phase / (half? half : 1)) & 1? 4000 : -4000;
      audioHead = (audioHead + 1) % AUDIO_SIZE;
      if(audioHead == audioTail) audioTail = (audioTail + 1) % AUDIO_SIZE;
    }
  }
}

/** The 256x240 picture: the game's bytes as coloured cells, its colour, and the player's square */
static void renderScreen(int *pix)
{
  int pad = pressed(), x, y, c;
  unsigned int bg = romPath[0]?
    0xFF000000 | ((32 + (romHash & 63)) << 16) | ((32 + ((romHash >> 6) & 63)) << 8) | (32 + ((romHash >> 12) & 63)) :
    0xFF282828;
  for(y = 0; y < SCR_H; y++)
    for(x = 0; x < SCR_W; x++)
    {
      c = (y / 8) * 32 + x / 8;
      pix[y*SCR_W + x] =
        romPath[0] && (y < 96) && (x % 8) && (y % 8) && (16 + c < romSize)?
          0xFF000000 | (rom[16 + c] * 0x9E3779u & 0xFFFFFF) :
        (y >= SCR_H - 4) && (x < frame % SCR_W)? 0xFFFFFFFF : (int)bg;
    }
  c = (pad & PAD_A) && (pad & PAD_B)? 0xFFFFFFFF : pad & PAD_A? 0xFF00E000 : pad & PAD_B? 0xFF2060FF : 0xFFFF2020;
  for(y = 0; y < 16; y++)
    for(x = 0; x < 16; x++)
      pix[((posY + y) % SCR_H)*SCR_W + (posX + x) % SCR_W] = c;
}

static void bitmapSize(JNIEnv *env, jobject bmp, int *w, int *h)
{
  jclass cls = (*env)->GetObjectClass(env, bmp);
  *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
  *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
}

static void bitmapPixels(JNIEnv *env, jobject bmp, jintArray pixels, int x, int y, int w, int h)
{
  jclass cls = (*env)->GetObjectClass(env, bmp);
  (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"), pixels, 0, w, x, y, w, h);
}

/** Draws the screen scaled and centred (portrait: in the top part) or in the frame rectangle */
static jint drawInto(JNIEnv *env, jobject bmp, int force)
{
  static int base[SCR_W*SCR_H];
  int bw, bh, ax = 0, ay = 0, aw, ah, k, w, h, x, y, *out;
  jintArray pixels;
  bitmapSize(env, bmp, &bw, &bh);
  aw = bw; ah = bw >= bh? bh : bw*SCR_H/SCR_W;
  if(!force && (frameW > 0) && (frameH > 0)) { ax = frameX; ay = frameY; aw = frameW; ah = frameH; }
  k = aw/SCR_W < ah/SCR_H? aw/SCR_W : ah/SCR_H;
  k = k > 0? k : 1;
  w = SCR_W*k; h = SCR_H*k;
  if((w > bw) || (h > bh)) return 0;
  x = ax + (aw - w)/2; y = ay + (ah - h)/2;
  x = x < 0? 0 : x + w > bw? bw - w : x;
  y = y < 0? 0 : y + h > bh? bh - h : y;

  if(!(out = malloc(sizeof(int)*w*h))) return 0;
  pthread_mutex_lock(&lock);
  renderScreen(base);
  for(int j = 0; j < h; j++)
    for(int i = 0; i < w; i++) out[j*w + i] = base[(j/k)*SCR_W + i/k];
  pthread_mutex_unlock(&lock);
  pixels = (*env)->NewIntArray(env, w*h);
  (*env)->SetIntArrayRegion(env, pixels, 0, w*h, out);
  free(out);
  bitmapPixels(env, bmp, pixels, x, y, w, h);
  (*env)->DeleteLocalRef(env, pixels);
  return w | (h << 16);
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniSetFrame(JNIEnv *env, jobject thiz, jint x, jint y, jint w, jint h)
{
  frameX = x; frameY = y; frameW = w; frameH = h;
  return 0;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniStart(JNIEnv *env, jobject thiz, jstring path, jbyteArray memfs)
{
  const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
  snprintf(dataDir, sizeof(dataDir), "%s", dir);
  (*env)->ReleaseStringUTFChars(env, path, dir);
  started = 1;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniStop(JNIEnv *env, jobject thiz)
{
  pthread_mutex_lock(&lock);
  started = paused = 0; romPath[0] = 0; romSize = 0; logCount = 0; ovrCount = 0;
  keyPad[0] = keyPad[1] = touchPad = tiltPad = cuesShown = 0;
  touchDown = 0;
  tiltJoy = penCues = ffwd = tiltLimit = audioRate = 0;
  frameX = frameY = frameW = frameH = 0;
  resetMachine();
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniPause(JNIEnv *env, jobject thiz, jboolean pause)
{
  paused = pause;
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniHandleDraw(JNIEnv *env, jobject thiz, jobject bmp, jboolean show, jboolean synch)
{
  /* Without a bitmap the picture would go to OpenGL ES, which this stand-in does not draw */
  return bmp? drawInto(env, bmp, show) : SCR_W | (SCR_H << 16);
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniDrawReady(JNIEnv *env, jobject thiz, jlong time)
{
  int result = 0;
  if(!started || paused) return 0;
  pthread_mutex_lock(&lock);
  frameTime += time;
  /* One frame each 1/60 s, or each call while fast-forwarding */
  if(ffwd || (frameTime*60 >= 1000))
  {
    frameTime = frameTime*60 >= 3000? 0 : frameTime - (ffwd? 0 : 1000/60);
    runFrame();
    result = 3;
  }
  pthread_mutex_unlock(&lock);
  return result;
}

JNIEXPORT jboolean JNICALL Java_com_dalbenor_emulib_MainActivity_jniInitAudio(JNIEnv *env, jobject thiz, jint rate, jint latency)
{
  /* A negative latency asks for OpenSL ES output, which this stand-in does not play */
  audioRate = rate;
  audioHead = audioTail = 0;
  return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniDrawOverlay(JNIEnv *env, jobject thiz, jobject bmp, jboolean init)
{
  OvrRect r[MAX_OVR];
  int shown = 0, count, bw, bh, i, j, n;
  jintArray cue;
  if(!bmp) return 0;
  pthread_mutex_lock(&lock);
  /* Bit i is set while a touch is down on on-screen button i */
  for(i = 0; penCues && (i < ovrCount); i++)
    for(j = 0; j < 10; j++)
      if((touchDown & (1 << j)) && (touchX[j] >= ovr[i].x) && (touchY[j] >= ovr[i].y)
      && (touchX[j] < ovr[i].x + ovr[i].w) && (touchY[j] < ovr[i].y + ovr[i].h)) shown |= 1 << i;
  memcpy(r, ovr, sizeof(r)); count = ovrCount;
  pthread_mutex_unlock(&lock);
  if(!init && (shown == cuesShown)) return 0;
  cuesShown = shown;
  (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), "eraseColor", "(I)V"), 0);
  bitmapSize(env, bmp, &bw, &bh);
  /* A translucent cue over each pressed on-screen button */
  for(i = 0; i < count; i++)
  {
    if(!(shown & (1 << i)) || (r[i].x + r[i].w > bw) || (r[i].y + r[i].h > bh)) continue;
    n = r[i].w * r[i].h;
    cue = (*env)->NewIntArray(env, n);
    jint *p = (*env)->GetIntArrayElements(env, cue, NULL);
    while(n--) p[n] = 0x60FFFFFF;
    (*env)->ReleaseIntArrayElements(env, cue, p, 0);
    bitmapPixels(env, bmp, cue, r[i].x, r[i].y, r[i].w, r[i].h);
    (*env)->DeleteLocalRef(env, cue);
  }
  return 1;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_handleNatively(JNIEnv *env, jobject thiz, jstring text)
{
  const char *cmd = (*env)->GetStringUTFChars(env, text, NULL);
  pthread_mutex_lock(&lock);
  command(cmd);
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseStringUTFChars(env, text, cmd);
}

JNIEXPORT jlong JNICALL Java_com_dalbenor_emulib_MainActivity_jniCheck(JNIEnv *env, jobject thiz, jobject context)
{
  /* The same integrity code as EMULib.getDexCrc() for this context */
  jclass cls = (*env)->FindClass(env, "com/dalbenor/emulib/EMULib");
  jobject lib = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Landroid/content/Context;)V"), context);
  return (*env)->CallLongMethod(env, lib, (*env)->GetMethodID(env, cls, "getDexCrc", "()J"));
}

/* OpenGL ES output is not rebuilt: the GLES entries do nothing */
JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniInitGLES(JNIEnv *env, jclass cls) { }

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniResizeGLES(JNIEnv *env, jclass cls, jint w, jint h) { }

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniMoveGLES(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h) { }

JNIEXPORT jboolean JNICALL Java_com_dalbenor_emulib_InputHandler_jniKey(JNIEnv *env, jclass cls, jint player, jint keyCode, jboolean down)
{
  char text[64];
  int bits = padBits(keyCode), used = bits || (keyCode == 84) || (keyCode == 126) || (keyCode == 130);
  if(!used) return JNI_FALSE;
  pthread_mutex_lock(&lock);
  snprintf(text, sizeof(text), "key %d %d %s", player, keyCode, down? "down" : "up");
  remember(text);
  if(bits) keyPad[player & 1] = down? keyPad[player & 1] | bits : keyPad[player & 1] & ~bits;
  /* SEARCH fast-forwards while held; the media keys freeze and restore */
  else if(keyCode == 84) ffwd = down;
  else if(down && (keyCode == 130)) saveState(NULL);
  else if(down && (keyCode == 126)) restoreState(NULL);
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniTouch(JNIEnv *env, jclass cls, jint id, jint x, jint y, jboolean down)
{
  char text[64];
  int i;
  pthread_mutex_lock(&lock);
  snprintf(text, sizeof(text), "touch %d %d,%d %s", id, x, y, down? "down" : "up");
  remember(text);
  if((id >= 0) && (id < 10)) { touchX[id] = x; touchY[id] = y; touchDown = down? touchDown | (1 << id) : touchDown & ~(1 << id); }
  for(touchPad = i = 0; i < 10; i++) if(touchDown & (1 << i)) touchPad |= touchBits(touchX[i], touchY[i]);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniTilt(JNIEnv *env, jclass cls, jint x, jint y)
{
  char text[64];
  /* With the tilt joystick on, tilting past half the limit angle (10 degrees without one) steers */
  int t = tiltLimit > 0? tiltLimit/2 : 10;
  pthread_mutex_lock(&lock);
  snprintf(text, sizeof(text), "tilt %d,%d", x, y);
  remember(text);
  tiltPad = !tiltJoy? 0 :
    (x < -t? PAD_LEFT : x > t? PAD_RIGHT : 0) | (y < -t? PAD_UP : y > t? PAD_DOWN : 0);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_OnScreenControls_jniKeyboard(JNIEnv *env, jclass cls, jint x, jint y, jboolean down)
{
  char text[64];
  pthread_mutex_lock(&lock);
  snprintf(text, sizeof(text), "keyboard %d,%d %s", x, y, down? "down" : "up");
  remember(text);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_AudioThread_jniGetAudio(JNIEnv *env, jclass cls, jbyteArray buffer)
{
  int n = 0, size = (*env)->GetArrayLength(env, buffer) / 2;
  jbyte *out = (*env)->GetByteArrayElements(env, buffer, NULL);
  pthread_mutex_lock(&lock);
  /* 16-bit little-endian samples, as many as the frames made */
  while((n < size) && (audioTail != audioHead))
  {
    out[2*n] = audio[audioTail] & 0xFF; out[2*n + 1] = (audio[audioTail] >> 8) & 0xFF;
    audioTail = (audioTail + 1) % AUDIO_SIZE; n++;
  }
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseByteArrayElements(env, buffer, out, 0);
  return 2*n;
}
