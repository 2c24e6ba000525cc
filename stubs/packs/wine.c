/* Stand-in for Wine running Empire Earth (the runtime pack's /opt/wine/bin/wine): a window of the
   /desktop= size, the .exe mapped, the game's cursor object, and one stdout line per input event. */
#define _GNU_SOURCE
#include <X11/Xlib.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/mman.h>

int main(int argc, char **argv) {
    unsigned w = 1024, h = 768;
    for (int i = 1; i < argc; i++)
        if (!strncmp(argv[i], "/desktop=", 9) && strchr(argv[i], ','))
            sscanf(strchr(argv[i], ',') + 1, "%ux%u", &w, &h);
    setvbuf(stdout, NULL, _IOLBF, 0);

    /* The game's image, so /proc/PID/maps names "/Empire Earth.exe". */
    int fd = open("Empire Earth.exe", O_RDONLY);
    if (fd < 0 || mmap(NULL, 4096, PROT_READ, MAP_PRIVATE, fd, 0) == MAP_FAILED)
        return perror("Empire Earth.exe"), 1;
    /* At 0x9197A8 a 32-bit pointer to the cursor object; its floats x, y sit at +4 and +8. */
    char *page = mmap((void *)0x919000, 4096, PROT_READ | PROT_WRITE,
                      MAP_PRIVATE | MAP_ANONYMOUS | MAP_FIXED_NOREPLACE, -1, 0);
    if (page != (char *)0x919000) return perror("mmap 0x919000"), 1;
    *(unsigned *)(page + 0x7A8) = 0x919000;
    volatile float *cursor = (float *)(page + 4);

    Display *d = XOpenDisplay(NULL);
    if (!d) return fprintf(stderr, "cannot open display\n"), 1;
    int s = DefaultScreen(d);
    XSetWindowAttributes a = {
        .background_pixel = BlackPixel(d, s), .override_redirect = True,
        .event_mask = KeyPressMask | KeyReleaseMask | ButtonPressMask | ButtonReleaseMask,
    };
    Window win = XCreateWindow(d, RootWindow(d, s), 0, 0, w, h, 0, CopyFromParent, InputOutput,
                               CopyFromParent, CWBackPixel | CWOverrideRedirect | CWEventMask, &a);
    GC gc = XCreateGC(d, win, 0, NULL);
    XSetForeground(d, gc, WhitePixel(d, s));
    XMapRaised(d, win);
    XSync(d, False);
    printf("window %ux%u\n", w, h);

    for (XEvent e;;) {
        XNextEvent(d, &e);
        int key = e.type == KeyPress || e.type == KeyRelease;
        int down = e.type == KeyPress || e.type == ButtonPress;
        float x = cursor[0], y = cursor[1];
        printf("%s %u %s at %g,%g\n", key ? "key" : "button",
               key ? e.xkey.keycode : e.xbutton.button, down ? "down" : "up", x, y);
        fflush(stdout);
        if (e.type == ButtonPress) XFillRectangle(d, win, gc, (int)x, (int)y, 8, 8), XFlush(d);
    }
}
