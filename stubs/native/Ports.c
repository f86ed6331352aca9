/*
 * Stand-in for the unit's SATA controller ports and disks (native library "Ports"): the natives of
 * dalmetix.HDDChannel (task-file port access) and dalmetix.ATADisk (the SCSI calls on /dev/sdX).
 *
 * Port side: each channel (base and alt port from UNIT_PORTS, the second listed port + 2 being
 * the alt port) is an emulated ATA task file of a disk image, channel 0 the source (UNIT_SOURCE),
 * channel 1 the target (UNIT_TARGET). Only the master is present. Commands: IDENTIFY DEVICE,
 * READ VERIFY SECTORS (EXT), SECURITY SET PASSWORD / ERASE PREPARE / ERASE UNIT, STANDBY
 * IMMEDIATE; any other aborts. An unreadable source sector (UNIT_UNREADABLE) keeps the drive busy
 * for UNIT_BUSY_MS, then fails with UNC.
 * SCSI side: /dev/sd<letter> is opened as a file (the image); reads and writes go to it at
 * LBA * bytesPerLB, INQUIRY and READ CAPACITY(10) answer from the settings and the image size.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define SECTOR 512
#define SCSI_ABRT_ERROR_CODE (-2)
#define SCSI_UNC_ERROR_CODE (-3)
#define SCSI_OTHER_ERROR_CODE (-4)

enum { BSY = 0x80, DRDY = 0x40, DSC = 0x10, DRQ = 0x08, ERR = 0x01 };
enum { ABRT = 0x04, IDNF = 0x10, UNC = 0x40 };
enum { NONE, IN, OUT };

typedef struct {
    int base, alt, fd;
    const char *serial;
    /* task file: [0] the last byte written, [1] the one before it (HOB) */
    uint8_t feature[2], count[2], lbal[2], lbam[2], lbah[2];
    uint8_t device, control, status, error;
    uint8_t command, dir;          /* the command in its data phase, and its direction */
    uint8_t buf[SECTOR];
    int pos;
    int64_t busy_until;            /* ns, monotonic; 0 when not busy */
    uint8_t busy_error;            /* error register once the busy while ends */
    int prepared, security;        /* ERASE PREPARE just done; security enabled */
    uint8_t password[32];
} Channel;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int ready;
static Channel chan[2];
static long long bad[64];
static int nbad, busy_ms;
static const char *model, *firmware;
static char fd_open[4096];         /* the descriptors OpenDevice handed out */

static int64_t now_ns(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000000000 + t.tv_nsec;
}

static const char *env(const char *name, const char *dflt)
{
    const char *v = getenv(name);
    return v ? v : dflt;
}

static void reset(Channel *c)
{
    memset(c->feature, 0, 2); memset(c->count, 0, 2); memset(c->lbal, 0, 2);
    memset(c->lbam, 0, 2); memset(c->lbah, 0, 2);
    c->count[0] = c->lbal[0] = 1;   /* ATA device signature */
    c->device = 0; c->error = 0x01; /* diagnostic: device 0 passed */
    c->status = DRDY | DSC; c->dir = NONE; c->pos = 0; c->busy_until = 0; c->prepared = 0;
}

/* Called with the lock held. */
static void init(void)
{
    if (ready) return;
    unsigned p[4] = { 0xc000, 0xbc00, 0xb880, 0xb800 };
    sscanf(env("UNIT_PORTS", ""), "%x %x %x %x", &p[0], &p[1], &p[2], &p[3]);
    const char *paths[2] = { env("UNIT_SOURCE", ""), env("UNIT_TARGET", "") };
    const char *serials[2] = { env("UNIT_SOURCE_SERIAL", "SOURCE"), env("UNIT_TARGET_SERIAL", "TARGET") };
    for (int i = 0; i < 2; i++) {
        Channel *c = &chan[i];
        memset(c, 0, sizeof *c);
        c->base = p[2 * i];
        c->alt = p[2 * i + 1] + 2;
        c->fd = open(paths[i], O_RDWR | O_CLOEXEC);
        if (c->fd < 0) fprintf(stderr, "Ports stand-in: cannot open image '%s': %s\n", paths[i], strerror(errno));
        c->serial = serials[i];
        reset(c);
        c->error = 0;
    }
    char *s = (char *)env("UNIT_UNREADABLE", ""), *end;
    for (nbad = 0; nbad < 64; nbad++) {
        long long v = strtoll(s, &end, 10);
        if (end == s) break;
        bad[nbad] = v; s = end;
    }
    busy_ms = atoi(env("UNIT_BUSY_MS", "2000"));
    model = env("UNIT_MODEL", "STAND-IN DISK");
    firmware = env("UNIT_FIRMWARE", "1.0");
    ready = 1;
}

static long long sectors_of(int fd)
{
    struct stat st;
    return fd >= 0 && fstat(fd, &st) == 0 ? st.st_size / SECTOR : 0;
}

/* Whether fd is the source image. */
static int is_source(int fd)
{
    struct stat a, b;
    return fd >= 0 && fstat(fd, &a) == 0 && stat(env("UNIT_SOURCE", ""), &b) == 0
        && a.st_dev == b.st_dev && a.st_ino == b.st_ino;
}

/* The first unreadable source sector in [lba, lba + count), or -1. */
static long long first_bad(int fd, long long lba, long long count)
{
    long long first = -1;
    if (!is_source(fd)) return -1;
    for (int i = 0; i < nbad; i++)
        if (bad[i] >= lba && bad[i] < lba + count && (first < 0 || bad[i] < first)) first = bad[i];
    return first;
}

static void fail(Channel *c, uint8_t error)
{
    c->status = DRDY | DSC | ERR;
    c->error = error;
    c->dir = NONE;
}

/* Status, ending a busy while whose time is up; busy while SRST is on. */
static uint8_t status(Channel *c)
{
    if (c->control & 0x04) return BSY;
    if (c->busy_until && now_ns() >= c->busy_until) {
        c->busy_until = 0;
        fail(c, c->busy_error);
    }
    return c->busy_until ? BSY : c->status;
}

static void put_string(uint8_t *id, int word, int words, const char *s)
{
    size_t n = strlen(s);
    for (int i = 0; i < 2 * words; i++)   /* first char of each word in its high byte */
        id[2 * word + (i ^ 1)] = i < (int)n ? s[i] : ' ';
}

static void put_word(uint8_t *id, int word, unsigned v)
{
    id[2 * word] = v & 0xff;
    id[2 * word + 1] = (v >> 8) & 0xff;
}

static void identify(Channel *c)
{
    uint8_t *id = c->buf;
    long long n = sectors_of(c->fd);
    long long n28 = n < 0x0FFFFFFF ? n : 0x0FFFFFFF;
    long long cyl = n / (16 * 63);
    memset(id, 0, SECTOR);
    put_word(id, 0, 0x0040);                              /* fixed device */
    put_word(id, 1, cyl < 16383 ? cyl : 16383);           /* CHS 16 heads, 63 sectors */
    put_word(id, 3, 16);
    put_word(id, 6, 63);
    put_string(id, 10, 10, c->serial);
    put_string(id, 23, 4, firmware);
    put_string(id, 27, 20, model);
    put_word(id, 47, 0x8010);
    put_word(id, 49, 0x0300);                             /* LBA, DMA */
    put_word(id, 60, n28 & 0xffff);
    put_word(id, 61, n28 >> 16);
    put_word(id, 80, 0x00f0);                             /* ATA-4..7 */
    put_word(id, 82, 0x0002);                             /* security feature set */
    put_word(id, 83, 0x4400);                             /* 48-bit address feature set */
    put_word(id, 84, 0x4000);
    put_word(id, 85, c->security ? 0x0002 : 0);
    put_word(id, 86, 0x0400);
    put_word(id, 87, 0x4000);
    put_word(id, 89, 1);                                  /* security erase time */
    for (int w = 0; w < 4; w++) put_word(id, 100 + w, (n >> (16 * w)) & 0xffff);
    put_word(id, 128, 0x0001 | (c->security ? 0x0002 : 0));
    uint8_t sum = 0xA5;                                   /* integrity word */
    for (int i = 0; i < SECTOR - 1; i++) sum += id[i];
    id[510] = 0xA5;
    id[511] = (uint8_t)-sum;
}

/* READ VERIFY SECTORS (EXT): no data phase. */
static void verify(Channel *c, int ext)
{
    long long lba, count;
    if (ext) {
        lba = (long long)c->lbah[1] << 40 | (long long)c->lbam[1] << 32 | (long long)c->lbal[1] << 24
            | c->lbah[0] << 16 | c->lbam[0] << 8 | c->lbal[0];
        count = c->count[1] << 8 | c->count[0];
        if (!count) count = 65536;
    } else {
        lba = (long long)(c->device & 0x0f) << 24 | c->lbah[0] << 16 | c->lbam[0] << 8 | c->lbal[0];
        count = c->count[0] ? c->count[0] : 256;
    }
    if (lba + count > sectors_of(c->fd)) { fail(c, IDNF); return; }
    long long b = first_bad(c->fd, lba, count);
    if (b >= 0) {                                         /* the error's LBA, as drives report */
        c->lbal[0] = b; c->lbam[0] = b >> 8; c->lbah[0] = b >> 16;
        c->lbal[1] = b >> 24; c->lbam[1] = b >> 32; c->lbah[1] = b >> 40;
        c->busy_error = UNC;
        c->busy_until = now_ns() + (int64_t)busy_ms * 1000000;
        if (!c->busy_until) c->busy_until = 1;
    }
}

static int zero_image(int fd)
{
    off_t size = lseek(fd, 0, SEEK_END);
    return ftruncate(fd, 0) == 0 && ftruncate(fd, size) == 0 ? 0 : -1;
}

/* The data of an out command has come in. */
static void data_out_done(Channel *c)
{
    c->dir = NONE;
    c->status = DRDY | DSC;
    if (c->command == 0xF1) {                             /* SECURITY SET PASSWORD */
        memcpy(c->password, c->buf + 2, 32);
        c->security = 1;
    } else if (c->command == 0xF4) {                      /* SECURITY ERASE UNIT */
        if (memcmp(c->password, c->buf + 2, 32) != 0 || zero_image(c->fd) != 0) { fail(c, ABRT); return; }
        memset(c->password, 0, 32);
        c->security = 0;
    }
}

static void command(Channel *c, uint8_t cmd)
{
    int prepared = c->prepared;
    c->prepared = 0;
    c->command = cmd;
    c->dir = NONE;
    c->pos = 0;
    c->error = 0;
    c->status = DRDY | DSC;
    if (c->fd < 0) { fail(c, ABRT); return; }
    switch (cmd) {
    case 0xEC: identify(c); c->dir = IN; c->status |= DRQ; break;
    case 0x40: verify(c, 0); break;
    case 0x42: verify(c, 1); break;
    case 0xF1: c->dir = OUT; c->status |= DRQ; break;
    case 0xF3: c->prepared = 1; break;
    case 0xF4: if (!prepared) fail(c, ABRT); else { c->dir = OUT; c->status |= DRQ; } break;
    case 0xE0: break;
    default: fail(c, ABRT);
    }
}

/* The channel and register offset (0..7, 8 = alt) of a port, or NULL. */
static Channel *find(int port, int *reg)
{
    init();
    for (int i = 0; i < 2; i++) {
        if (port >= chan[i].base && port < chan[i].base + 8) { *reg = port - chan[i].base; return &chan[i]; }
        if (port == chan[i].alt) { *reg = 8; return &chan[i]; }
    }
    return NULL;
}

/* Registers 1..5: [0] the last byte written, [1] the one before. */
static uint8_t *hob_register(Channel *c, int reg)
{
    uint8_t *r[] = { c->feature, c->feature, c->count, c->lbal, c->lbam, c->lbah };
    return r[reg];
}

static unsigned read_data(Channel *c, int bytes)
{
    unsigned v = 0;
    if (c->dir != IN) return 0;
    for (int i = 0; i < bytes && c->pos < SECTOR; i++) v |= c->buf[c->pos++] << (8 * i);
    if (c->pos >= SECTOR) { c->dir = NONE; c->status = DRDY | DSC; }
    return v;
}

static void write_data(Channel *c, unsigned v, int bytes)
{
    if (c->dir != OUT) return;
    for (int i = 0; i < bytes && c->pos < SECTOR; i++) c->buf[c->pos++] = v >> (8 * i);
    if (c->pos >= SECTOR) data_out_done(c);
}

static unsigned read_port(int port, int bytes)
{
    int reg;
    Channel *c = find(port, &reg);
    if (!c) return 0xffff;                                /* nothing there: a floating bus */
    if (reg == 6) return c->device;
    if (c->device & 0x10) return 0;                       /* no slave */
    if (reg == 7 || reg == 8) return status(c);
    if (reg == 0) return read_data(c, bytes);
    if (reg == 1) return c->error;
    return hob_register(c, reg)[(c->control & 0x80) ? 1 : 0];  /* HOB bit: the previous byte */
}

static void write_port(int port, unsigned v, int bytes)
{
    int reg;
    Channel *c = find(port, &reg);
    if (!c) return;
    if (reg == 8) {                                       /* device control */
        if ((v & 0x04) && !(c->control & 0x04)) reset(c);
        c->control = v;
        return;
    }
    c->control &= ~0x80;                                  /* a task-file write clears HOB */
    if (reg == 6) { c->device = v; return; }
    if (c->device & 0x10) return;                         /* no slave */
    if (status(c) & BSY) return;
    if (reg == 0) write_data(c, v, bytes);
    else if (reg == 7) command(c, v);
    else { uint8_t *r = hob_register(c, reg); r[1] = r[0]; r[0] = v; }
}

JNIEXPORT jint JNICALL Java_dalmetix_HDDChannel_AskPermissions(JNIEnv *e, jobject o, jint base, jint n)
{
    return 0;
}

JNIEXPORT jbyte JNICALL Java_dalmetix_HDDChannel_ReadRegister(JNIEnv *e, jobject o, jint port)
{
    pthread_mutex_lock(&lock);
    jbyte v = (jbyte)read_port(port, 1);
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jshort JNICALL Java_dalmetix_HDDChannel_ReadWordRegister(JNIEnv *e, jobject o, jint port)
{
    pthread_mutex_lock(&lock);
    jshort v = (jshort)read_port(port, 2);
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT void JNICALL Java_dalmetix_HDDChannel_WriteRegister(JNIEnv *e, jobject o, jbyte v, jint port)
{
    pthread_mutex_lock(&lock);
    write_port(port, (uint8_t)v, 1);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_dalmetix_HDDChannel_WriteWordRegister(JNIEnv *e, jobject o, jshort v, jint port)
{
    pthread_mutex_lock(&lock);
    write_port(port, (uint16_t)v, 2);
    pthread_mutex_unlock(&lock);
}

/* ---- SCSI side ---- */

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_OpenDevice(JNIEnv *e, jobject o, jchar letter, jboolean r, jboolean w)
{
    char path[16];
    snprintf(path, sizeof path, "/dev/sd%c", (char)letter);
    int fd = open(path, (r && w ? O_RDWR : w ? O_WRONLY : O_RDONLY) | O_CLOEXEC);
    if (fd < 0) return -1;
    pthread_mutex_lock(&lock);
    init();
    if (fd < (int)sizeof fd_open) fd_open[fd] = 1;
    pthread_mutex_unlock(&lock);
    return fd;
}

/* Closes only what OpenDevice opened, once (the Java code may close an id twice). */
JNIEXPORT void JNICALL Java_dalmetix_ATADisk_CloseDevice(JNIEnv *e, jobject o, jint fd)
{
    pthread_mutex_lock(&lock);
    if (fd >= 0 && fd < (int)sizeof fd_open && fd_open[fd]) { fd_open[fd] = 0; close(fd); }
    pthread_mutex_unlock(&lock);
}

static jobject direct_buffer(JNIEnv *e, const uint8_t *data, size_t n)
{
    void *p = malloc(n ? n : 1);
    if (!p) return NULL;
    memcpy(p, data, n);
    return (*e)->NewDirectByteBuffer(e, p, n);
}

JNIEXPORT jobject JNICALL Java_dalmetix_ATADisk_ScsiInquiry(JNIEnv *e, jobject o, jint fd, jbyte evpd,
                                                           jbyte page, jshort length, jbyte control)
{
    struct stat st;
    if ((evpd & 1) || fstat(fd, &st) != 0) return NULL;
    pthread_mutex_lock(&lock);
    init();
    pthread_mutex_unlock(&lock);
    uint8_t d[36];
    memset(d, ' ', sizeof d);
    d[0] = 0x00;                  /* direct-access block device */
    d[1] = 0x00;                  /* not removable */
    d[2] = 0x05;                  /* SPC-3 */
    d[3] = 0x02;                  /* response data format */
    d[4] = sizeof d - 5;
    d[5] = d[6] = d[7] = 0;
    memcpy(d + 8, "ATA     ", 8);
    for (int i = 0; i < 16 && model[i]; i++) d[16 + i] = model[i];
    for (int i = 0; i < 4 && firmware[i]; i++) d[32 + i] = firmware[i];
    int n = (uint16_t)length < sizeof d ? (uint16_t)length : (int)sizeof d;
    return direct_buffer(e, d, n);
}

JNIEXPORT jobject JNICALL Java_dalmetix_ATADisk_ScsiReadCapacity(JNIEnv *e, jobject o, jint fd, jbyte reladdr,
                                                                jbyte pmi, jlong lba)
{
    struct stat st;
    if (fstat(fd, &st) != 0 || st.st_size < SECTOR) return NULL;
    long long last = st.st_size / SECTOR - 1;
    uint32_t l = last > 0xffffffffLL ? 0xffffffffu : (uint32_t)last;
    uint8_t d[8] = { l >> 24, l >> 16, l >> 8, l, 0, 0, SECTOR >> 8, SECTOR & 0xff };
    return direct_buffer(e, d, sizeof d);
}

/* Checks a transfer; answers 0 or the error code (after the busy while for an unreadable sector). */
static int check_range(int fd, jlong lba, jint count, jint size, int reading)
{
    struct stat st;
    if (fstat(fd, &st) != 0 || lba < 0 || count < 0 || size <= 0) return SCSI_OTHER_ERROR_CODE;
    if ((lba + count) * size > st.st_size) return SCSI_ABRT_ERROR_CODE;
    if (reading) {
        pthread_mutex_lock(&lock);
        init();
        long long b = first_bad(fd, lba * size / SECTOR, ((long long)count * size + SECTOR - 1) / SECTOR);
        pthread_mutex_unlock(&lock);
        if (b >= 0) {
            struct timespec t = { busy_ms / 1000, (busy_ms % 1000) * 1000000L };
            while (nanosleep(&t, &t) != 0 && errno == EINTR) {}
            return SCSI_UNC_ERROR_CODE;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_ScsiRead(JNIEnv *e, jobject o, jobject buffer, jint fd, jboolean dma,
                                                     jlong lba, jint count, jint size)
{
    uint8_t *p = buffer ? (*e)->GetDirectBufferAddress(e, buffer) : NULL;
    if (!p || (jlong)count * size > (*e)->GetDirectBufferCapacity(e, buffer)) return SCSI_OTHER_ERROR_CODE;
    int r = check_range(fd, lba, count, size, 1);
    if (r) return r;
    ssize_t n = pread(fd, p, (size_t)count * size, (off_t)lba * size);
    return n == (ssize_t)count * size ? (jint)n : SCSI_OTHER_ERROR_CODE;
}

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_ScsiWrite(JNIEnv *e, jobject o, jint fd, jboolean dma, jobject data,
                                                      jlong lba, jint count, jint size)
{
    uint8_t *p = data ? (*e)->GetDirectBufferAddress(e, data) : NULL;
    if (!p || (jlong)count * size > (*e)->GetDirectBufferCapacity(e, data)) return SCSI_OTHER_ERROR_CODE;
    int r = check_range(fd, lba, count, size, 0);
    if (r) return r;
    ssize_t n = pwrite(fd, p, (size_t)count * size, (off_t)lba * size);
    return n == (ssize_t)count * size ? (jint)n : SCSI_OTHER_ERROR_CODE;
}
