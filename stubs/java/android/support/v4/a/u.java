// A stand-in for part of the support library's notification builder (android.support.v4.a): a
// builder that takes actions.
package android.support.v4.a;

interface u {

	void a(y.a action);
}
