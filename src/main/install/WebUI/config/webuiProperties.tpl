<?xml version="1.0" encoding="UTF-8"?>
<webui>
    <general>
        <adminpassword></adminpassword>
        <webtopconfig></webtopconfig>
    </general>
</webui>
