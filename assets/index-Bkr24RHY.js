/* Placeholder for the site's bundled script, served by MainActivity in place of the network copy. */
