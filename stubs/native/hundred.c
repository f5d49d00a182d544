// Stand-in for libhundred, the game's native engine (not available here): no mini-games and no drawing, only the state the Java side reads; prints one line per event.
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_obvovel_Games101_HundredRenderer_##name
#define QMAX 32

struct cmd {
	int cmd, param;
	char name[64];
};

static char data_path[512], valid_path[600], exp_name[512], patch_name[512], device_id[128];
static int inited, language, width, screen_w, screen_h, phone, connection, frames;
static int offer_type, notify, activations;
static long long offer_time;
static float fps, koef, accel[3];

static int flag, game, paused, completed, points;	// game 0: in the menu
static struct cmd queue[QMAX];
static int qhead, qlen;

static const int button_flags[8] = { 1, 3, 4, 5, 6, 7, 49, 50 };
static const char *button_names[8] = { "free points", "buy 1", "buy 2", "buy 3", "buy 4", "buy 5", "rate", "facebook" };

static const char *texts[][2] = {
	{ "strMissText1", "We miss you! Come back and play." },
	{ "strMissText2", "Your games are waiting for you." },
	{ "strMissText3", "%d games are still waiting for you!" },
	{ "strMissText4", "Come back now for bonus points!" },
	{ "strOfferText1", "Special offer: free points today." },
	{ "strOfferText2", "The special offer ends soon." },
	{ "strOfferText3", "Last chance for the special offer!" },
	{ "strPlayText", "Play" },
	{ "strTitleText", "Your games" },
};

static void say(const char *fmt, ...)
{
	va_list ap;

	va_start(ap, fmt);
	fputs("engine: ", stdout);
	vprintf(fmt, ap);
	putchar('\n');
	fflush(stdout);
	va_end(ap);
}

// Copies a Java string into buf ("" for null); returns what to print
static const char *jcopy(JNIEnv *env, jstring s, char *buf, size_t n)
{
	const char *c;

	buf[0] = 0;
	if (!s)
		return "(null)";
	c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, n, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return buf;
}

static void push(int cmd, int param, const char *name)
{
	struct cmd *c;

	if (qlen == QMAX)
		return;
	c = &queue[(qhead + qlen++) % QMAX];
	c->cmd = cmd;
	c->param = param;
	snprintf(c->name, sizeof(c->name), "%s", name ? name : "");
}

static void launch(int n)
{
	game = n;
	paused = 0;
	say("game %d", n);
}

static void add_points(int p)
{
	points += p;
	say("points +%d, total %d", p, points);
}

// Version stored by nativeSetValidated: i 0 main, 1 patch; -1 when none
static int stored_version(int i)
{
	int v[2] = { -1, -1 };
	FILE *f = fopen(valid_path, "r");

	if (f) {
		if (fscanf(f, "%d %d", &v[0], &v[1]) != 2)
			v[0] = v[1] = -1;
		fclose(f);
	}
	return v[i];
}

FN(void, nativeInitDataPath)(JNIEnv *env, jclass cls, jstring path)
{
	say("data path %s", jcopy(env, path, data_path, sizeof(data_path)));
	if (data_path[0])
		snprintf(valid_path, sizeof(valid_path), "%s/validated", data_path);
}

FN(void, nativeInit)(JNIEnv *env, jclass cls, jstring exp, jstring patch, jint w, jint lang)
{
	const char *e = jcopy(env, exp, exp_name, sizeof(exp_name));

	say("init %s %s width %d language %d", e, jcopy(env, patch, patch_name, sizeof(patch_name)), w, lang);
	width = w;
	language = lang;
	inited = 1;
	flag = 55;	// splash off
	push(3, 0, "click.ogg");
	push(0, 0, "menu.ogg");
	push(1, 0, NULL);
}

FN(jboolean, nativeIsEngineInit)(JNIEnv *env, jclass cls) { return inited; }
FN(jint, nativeGetLanguage)(JNIEnv *env, jclass cls) { return language; }

FN(void, nativeSetScreen)(JNIEnv *env, jclass cls, jint w, jint h, jfloat k)
{
	screen_w = w;
	screen_h = h;
	koef = k;
	say("screen %dx%d koef %.3f", w, h, k);
}

FN(void, nativeSetPhone)(JNIEnv *env, jclass cls, jboolean is_phone)
{
	phone = is_phone;
	say("phone %d", phone);
}

FN(void, nativeSendDeviceID)(JNIEnv *env, jclass cls, jstring id)
{
	say("device id %s", jcopy(env, id, device_id, sizeof(device_id)));
}

FN(jboolean, nativeSetConnection)(JNIEnv *env, jclass cls, jboolean c)
{
	connection = c;
	say("connection %d", connection);
	return c;
}

FN(void, nativeSetFPS)(JNIEnv *env, jclass cls, jfloat f) { fps = f; }
FN(void, nativeRender)(JNIEnv *env, jclass cls) { frames++; }

FN(void, nativeKeyTouch)(JNIEnv *env, jclass cls, jboolean down, jint key)
{
	say("key %s %d", down ? "down" : "up", key);
}

FN(void, nativeSetAcceleration)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	accel[0] = x;
	accel[1] = y;
	accel[2] = z;
	say("acceleration %.2f,%.2f,%.2f", x, y, z);
}

// For the host: the acceleration the engine was given last
JNIEXPORT jfloatArray JNICALL Java_com_obvovel_stubs_GameHost_engineAcceleration(JNIEnv *env, jclass cls)
{
	jfloatArray a = (*env)->NewFloatArray(env, 3);

	(*env)->SetFloatArrayRegion(env, a, 0, 3, accel);
	return a;
}

FN(void, nativeSetOffer)(JNIEnv *env, jclass cls, jint type, jlong time_left)
{
	offer_type = type;
	offer_time = time_left;
	say("offer %d time left %lld", type, offer_time);
}

// Touches arrive in the 1024x768 space; only an up (action 1) acts
FN(void, nativeTouch)(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y, jint id)
{
	static const char *names[] = { "down", "up", "move" };
	int col = (int)x / 128;

	if (action >= 0 && action <= 2)
		say("touch %s %d,%d", names[action], (int)x, (int)y);
	else
		say("touch %d %d,%d", action, (int)x, (int)y);
	if (action != 1)
		return;
	if (col > 7)
		col = 7;
	if (game)
		push(4, 0, NULL);	// play sound slot 0
	else if (y < 96) {
		flag = button_flags[col];
		say("button %s (flag %d)", button_names[col], flag);
	} else
		launch(1 + col);
}

// A flag is handed out once, then 0
FN(jint, nativeGetTapFreePointsFlag)(JNIEnv *env, jclass cls)
{
	int f = flag;

	flag = 0;
	return f;
}

FN(jint, nativeGetCommand)(JNIEnv *env, jclass cls) { return qlen ? queue[qhead].cmd : -1; }
FN(jint, nativeGetParam)(JNIEnv *env, jclass cls) { return qlen ? queue[qhead].param : 0; }

FN(jstring, nativeGetName)(JNIEnv *env, jclass cls)
{
	return qlen && queue[qhead].name[0] ? (*env)->NewStringUTF(env, queue[qhead].name) : NULL;
}

FN(void, nativeNextCommand)(JNIEnv *env, jclass cls)
{
	if (qlen) {
		qhead = (qhead + 1) % QMAX;
		qlen--;
	}
}

FN(void, nativeLaunchGame)(JNIEnv *env, jclass cls, jint n) { launch(n); }

FN(void, nativeLaunchMenu)(JNIEnv *env, jclass cls)
{
	game = paused = 0;
	say("menu");
}

FN(void, nativeBackPressed)(JNIEnv *env, jclass cls)
{
	if (game && !paused) {
		paused = 1;
		say("back: game %d paused", game);
	} else if (game) {
		game = paused = 0;
		completed++;
		say("back: menu, %d games completed", completed);
	} else
		say("back");
}

FN(void, nativePause)(JNIEnv *env, jclass cls)
{
	if (game)
		paused = 1;
	say("pause");
}

FN(jboolean, nativeGetPaused)(JNIEnv *env, jclass cls) { return paused; }
FN(jboolean, nativeGetInGame)(JNIEnv *env, jclass cls) { return game > 0; }
FN(jboolean, nativeGetInMenu)(JNIEnv *env, jclass cls) { return game == 0; }
FN(jint, nativeGetMenuState)(JNIEnv *env, jclass cls) { return 0; }
FN(jint, nativeGetCurrentGame)(JNIEnv *env, jclass cls) { return game; }
FN(jint, nativeGetTotalGames)(JNIEnv *env, jclass cls) { return 101; }
FN(jint, nativeGetUnlockedGames)(JNIEnv *env, jclass cls) { return 101; }
FN(jint, nativeGetCompletedGames)(JNIEnv *env, jclass cls) { return completed; }

FN(jstring, nativeGetGameName)(JNIEnv *env, jclass cls)
{
	char s[32];

	snprintf(s, sizeof(s), "Game %d", game);
	return (*env)->NewStringUTF(env, s);
}

FN(jboolean, nativeGetShowAds)(JNIEnv *env, jclass cls) { return game == 0; }
FN(jboolean, nativeGetShowOffers)(JNIEnv *env, jclass cls) { return 1; }
FN(jboolean, nativeGetShowAmazon)(JNIEnv *env, jclass cls) { return 0; }
FN(jboolean, nativeNeedsAcceleration)(JNIEnv *env, jclass cls) { return game > 0; }

FN(jboolean, nativeAddTapPoints)(JNIEnv *env, jclass cls, jint p)
{
	add_points(p);
	return 1;
}

FN(void, nativeInvokeMessage)(JNIEnv *env, jclass cls, jint id, jint p)
{
	if (id == 10)
		add_points(p);
	else
		say("message %d %d", id, p);
}

FN(jint, nativeGetTotalPoints)(JNIEnv *env, jclass cls) { return points; }

FN(jboolean, nativeSetValidated)(JNIEnv *env, jclass cls, jint main_v, jint patch_v)
{
	FILE *f = fopen(valid_path, "w");

	say("validated main %d patch %d", main_v, patch_v);
	if (!f)
		return 0;
	fprintf(f, "%d %d\n", main_v, patch_v);
	return fclose(f) == 0;
}

FN(jboolean, nativeGetValidatedMain)(JNIEnv *env, jclass cls, jint v) { return stored_version(0) == v; }
FN(jboolean, nativeGetValidatedPatch)(JNIEnv *env, jclass cls, jint v) { return stored_version(1) == v; }

FN(void, nativeAddNotify)(JNIEnv *env, jclass cls)
{
	say("notify %d", ++notify);
}

FN(void, nativeProcessActivation)(JNIEnv *env, jclass cls)
{
	say("activation %d", ++activations);
}

FN(jint, nativeGetNotify)(JNIEnv *env, jclass cls) { return notify; }

// Plain English for the keys the Java side asks; any other key comes back as itself
FN(jstring, nativeGetTranslation)(JNIEnv *env, jclass cls, jstring key)
{
	char k[64];
	size_t i;

	jcopy(env, key, k, sizeof(k));
	for (i = 0; i < sizeof(texts) / sizeof(texts[0]); i++)
		if (!strcmp(k, texts[i][0]))
			return (*env)->NewStringUTF(env, texts[i][1]);
	return key;
}
