package app.dashboard2;

import app.view.ContentView;

/**
 * The dashboard, the page the Control Center opens with.
 */
public interface HomeView extends ContentView {
}
