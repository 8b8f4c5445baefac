/* stand-in for windows' user32: SystemParametersInfoW for the sticky, filter and toggle keys
   actions. The system state is one line of seven integers in the file that USER32_STATE names,
   so that several game processes see one state:
   stickyFlags filterFlags iWaitMSec iDelayMSec iRepeatMSec iBounceMSec toggleFlags */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *state(const char *mode) {
	const char *path = getenv("USER32_STATE");
	return path ? fopen(path, mode) : NULL;
}

int SystemParametersInfoW(unsigned action, unsigned size, void *param, unsigned winIni) {
	int s[7], first, count, ok;
	/* a get action is even, its set action the next odd one */
	switch (action & ~1u) {
	case 0x3A: first = 0; count = 1; break;
	case 0x32: first = 1; count = 5; break;
	case 0x34: first = 6; count = 1; break;
	default: return 0;
	}
	/* like windows, uiParam must be the structure's size: cbSize and its fields */
	if (size != 4 + 4 * count) {
		return 0;
	}
	FILE *f = state("r");
	ok = f && fscanf(f, "%d %d %d %d %d %d %d", &s[0], &s[1], &s[2], &s[3], &s[4], &s[5], &s[6]) == 7;
	if (f) {
		fclose(f);
	}
	if (!ok) {
		return 0;
	}
	int *fields = (int *) param + 1;
	if (!(action & 1)) {
		memcpy(fields, s + first, count * sizeof(int));
		return 1;
	}
	memcpy(s + first, fields, count * sizeof(int));
	if (!(f = state("w"))) {
		return 0;
	}
	ok = fprintf(f, "%d %d %d %d %d %d %d\n", s[0], s[1], s[2], s[3], s[4], s[5], s[6]) > 0;
	return fclose(f) == 0 && ok;
}
