/*
 * Stand-in for the architecture components' ViewModel, which no registry here serves. The app
 * only extends it and never asks a ViewModelProvider for one, so it holds nothing.
 */
package android.arch.lifecycle;

public abstract class ViewModel {
}
