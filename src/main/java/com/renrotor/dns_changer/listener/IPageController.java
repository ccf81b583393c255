package com.renrotor.dns_changer.listener;

import com.renrotor.dns_changer.controller.MainController;

/**
 * Implemented by page controllers that need the main controller; it is injected
 * after the page is loaded.
 */
public interface IPageController {
    /**
     * Until this runs, the page controller has no main controller.
     */
    void setMain(MainController main);
}
