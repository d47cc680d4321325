#include <stdio.h>

int main(void)
{
	/* Left unused on purpose: the compiler warns, and its warning reaches SBI's error stream. */
	int unused;

	puts("Hello from the example project");
	return 0;
}
